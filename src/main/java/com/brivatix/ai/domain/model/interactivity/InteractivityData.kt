/*
 * Result payload with a success flag, an optional message and an interactivity list; every field
 * has a default.
 */
package com.brivatix.ai.domain.model.interactivity

import java.io.Serializable

data class InteractivityData(
    val success: Boolean = false,
    val message: String? = null,
    val interactivity: List<Interactivity>? = null
) : Serializable
