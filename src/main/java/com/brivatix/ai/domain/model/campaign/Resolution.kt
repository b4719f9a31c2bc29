/*
 * Pairs an integer width and height into one serializable value type.
 */
package com.brivatix.ai.domain.model.campaign

import java.io.Serializable

data class Resolution(
    val width: Int,
    val height: Int
) : Serializable
