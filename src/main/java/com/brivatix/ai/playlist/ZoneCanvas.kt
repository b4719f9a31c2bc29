/*
 * Chooses the canvas resolution for a set of zones. It takes the stage resolution if the zones fit
 * it, else the current one, else the preferred base enlarged to cover the zones, else the zones'
 * own extent. Resolutions with a side that is not positive are ignored.
 */
package com.brivatix.ai.playlist

import com.brivatix.ai.domain.model.campaign.CampaignZone
import com.brivatix.ai.domain.model.campaign.Resolution

object ZoneCanvas {

    private const val EDGE_TOLERANCE_PX = 2
    private const val EDGE_TOLERANCE_RATIO = 0.01f

    /**
     * Gives slack of 1% of the side, never below 2 px. A side of 1920 gives 19, so zones reaching
     * 1939 still fit, while a side of 100 gives 2.
     */
    private fun tolerance(value: Int): Int =
        maxOf(EDGE_TOLERANCE_PX, (value * EDGE_TOLERANCE_RATIO).toInt())

    private fun isUsable(resolution: Resolution): Boolean =
        resolution.width > 0 && resolution.height > 0

    private fun fits(resolution: Resolution, requiredWidth: Int, requiredHeight: Int): Boolean =
        requiredWidth <= resolution.width + tolerance(resolution.width) &&
                requiredHeight <= resolution.height + tolerance(resolution.height)

    fun resolve(
        stageZoneResolution: Resolution?,
        currentZoneResolution: Resolution?,
        zones: List<CampaignZone>,
    ): Resolution {
        // The extents are the furthest right and bottom zone edges. An empty zone list gives 0,
        // which the last branch raises to 1.
        val requiredWidth = zones.maxOfOrNull { it.x + it.width } ?: 0
        val requiredHeight = zones.maxOfOrNull { it.y + it.height } ?: 0
        val stage = stageZoneResolution?.takeIf(::isUsable)
        val current = currentZoneResolution?.takeIf(::isUsable)

        return when {
            stage != null && fits(stage, requiredWidth, requiredHeight) -> stage
            current != null && fits(current, requiredWidth, requiredHeight) -> current
            stage != null || current != null -> {
                val base = stage ?: current ?: error("base resolution is guaranteed non-null")
                Resolution(
                    width = maxOf(base.width, requiredWidth),
                    height = maxOf(base.height, requiredHeight),
                )
            }

            else -> Resolution(
                width = requiredWidth.coerceAtLeast(1),
                height = requiredHeight.coerceAtLeast(1),
            )
        }
    }
}
