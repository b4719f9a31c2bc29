/*
 * A zone rectangle in layout pixels: left, top, width and height, as one serializable value.
 */
package com.brivatix.ai.data.model

import java.io.Serializable

data class Position(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int
) : Serializable
