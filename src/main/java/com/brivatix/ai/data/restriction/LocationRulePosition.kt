/*
 * Picks a latitude/longitude pair for location rules. It prefers manually entered coordinates when
 * they are finite, in range and not both zero, and otherwise falls back to a device-supplied
 * position. It also resolves a display name.
 */
package com.brivatix.ai.data.restriction

import com.brivatix.ai.domain.ManualLocation
import kotlin.math.abs

/**
 * Optional manual map position from content.
 */
object LocationRulePosition {
    /**
     * Returns manual coordinates if valid, otherwise the position supplied by the device.
     */
    fun coordinates(location: ManualLocation?, device: () -> Pair<Double, Double>?): Pair<Double, Double>? {
        // The device lambda is invoked only when the manual coordinates are rejected.
        return manualCoordinates(location) ?: device()
    }

    /**
     * Returns a latitude/longitude pair from valid manual coordinates, ignoring the null-island placeholder.
     */
    fun manualCoordinates(location: ManualLocation?): Pair<Double, Double>? {
        val latitude = location?.latitude ?: return null
        val longitude = location.longitude ?: return null

        // Example: (0.0, 0.0), (91.0, 10.0) or a NaN latitude all return null, while (0.0, 10.0)
        // is accepted.
        if (!latitude.isFinite() || !longitude.isFinite() ||
            abs(latitude) > 90.0 || abs(longitude) > 180.0 ||
            (latitude == 0.0 && longitude == 0.0)
        ) {
            return null
        }

        return latitude to longitude
    }

    /**
     * Returns the trimmed manual location name, or the fallback when it is missing or blank.
     */
    fun name(location: ManualLocation?, fallback: String?): String? {
        // A whitespace-only name also falls back.
        return location?.name?.trim()?.takeIf { it.isNotEmpty() } ?: fallback
    }
}
