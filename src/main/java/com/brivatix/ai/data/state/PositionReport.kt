/*
 * Validates the latitude and longitude in a state JSON object and decides whether to publish them;
 * shouldReport compares the pair from position with the last published one.
 */
package com.brivatix.ai.data.state

import org.json.JSONObject

/**
 * The pure decision logic for publishing `state:position`.
 */
object PositionReport {

    /**
     * The position to publish, or null when no valid, non-0/0 fix is available.
     *
     * (0.0, 0.0) is treated as "not reported" and rejected.
     */
    fun position(state: JSONObject): Pair<Double, Double>? {
        // Non-numeric values fail the Number cast and return null.
        val lat = (state.opt("latitude") as? Number)?.toDouble() ?: return null
        val lng = (state.opt("longitude") as? Number)?.toDouble() ?: return null
        if (lat.isInfinite() || lat.isNaN() || lng.isInfinite() || lng.isNaN()) return null
        // Bounds are inclusive: 90.0 and -180.0 pass, while 90.5 or 180.1 yields null.
        if (kotlin.math.abs(lat) > 90.0 || kotlin.math.abs(lng) > 180.0) return null
        if (lat == 0.0 && lng == 0.0) return null
        return lat to lng
    }

    /**
     * True when reporting is enabled and we have a fix that differs from the last one: post on
     * change only, so an identical position doesn't re-publish a duplicate.
     */
    fun shouldReport(enabled: Boolean, current: Pair<Double, Double>?, previous: Pair<Double, Double>?): Boolean =
        enabled && current != null && current != previous
}
