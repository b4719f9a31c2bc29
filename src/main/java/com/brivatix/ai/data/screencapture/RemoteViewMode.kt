/*
 * Computes the output size and JPEG quality a remote-view mode applies to a captured frame of a
 * given size.
 */
package com.brivatix.ai.data.screencapture

import kotlin.math.roundToInt

/**
 * LOW scales the long edge to at most 640 px at JPEG quality 45; HIGH to at
 * most 1920 px at quality 80. Scaling keeps the aspect ratio and never
 * enlarges the source.
 */
enum class RemoteViewMode(val maxEdge: Int, val jpegQuality: Int) {
    LOW(640, 45),
    HIGH(1920, 80);

    fun dimensions(width: Int, height: Int): Pair<Int, Int> {
        require(width > 0 && height > 0)
        // For example, LOW on 1920x1080 gives scale 640/1920 ≈ 0.333 and an output of 640x360,
        // while a 320x240 source keeps scale 1.0.
        val scale = minOf(1.0, maxEdge.toDouble() / maxOf(width, height).toDouble())
        // maxOf(1, …) keeps a very thin side from rounding down to zero.
        return maxOf(1, (width * scale).roundToInt()) to
            maxOf(1, (height * scale).roundToInt())
    }
}
