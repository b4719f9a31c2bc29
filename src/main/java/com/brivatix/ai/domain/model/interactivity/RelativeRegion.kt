/*
 * Region given as x, y, width and height doubles, each defaulting to zero.
 */
package com.brivatix.ai.domain.model.interactivity

import java.io.Serializable

data class RelativeRegion(
    val x: Double = 0.0,
    val y: Double = 0.0,
    val width: Double = 0.0,
    val height: Double = 0.0
) : Serializable
