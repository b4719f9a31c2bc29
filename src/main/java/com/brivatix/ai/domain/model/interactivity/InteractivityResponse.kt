/*
 * Pairs an optional action string with its InteractivityData payload; either may be null.
 */
package com.brivatix.ai.domain.model.interactivity

import java.io.Serializable

data class InteractivityResponse(
    val action: String? = null,
    val data: InteractivityData? = null
) : Serializable
