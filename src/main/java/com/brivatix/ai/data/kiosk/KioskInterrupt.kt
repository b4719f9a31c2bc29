/*
 * Holds a timed break parsed from push JSON and writes it back with UTC ISO timestamps. fromJson
 * rejects a missing id, unparsable times or an end not after the start, then caps the end at
 * MAX_MS past the start, so activeAt and toJson only ever see the capped times.
 */
package com.brivatix.ai.data.kiosk

import org.json.JSONObject
import kotlin.math.min

/**
 * A one-off break from the running schedule, shown from [startsAt] until [endsAt]. The end is
 * clamped to [MAX_MS] from the start, so a missing or wrong `ends_at` cannot turn it into a
 * permanent takeover.
 */
data class KioskInterrupt(
    val id: String,
    /** Shown on the override screen. */
    val name: String?,
    /** Epoch millis, UTC. */
    val startsAt: Long,
    /** Epoch millis, UTC. */
    val endsAt: Long,
) {
    /**
     * Half-open range: active at startsAt, inactive from endsAt on.
     */
    fun activeAt(now: Long): Boolean = now >= startsAt && now < endsAt

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name ?: JSONObject.NULL)
        .put("starts_at", isoUtc(startsAt))
        .put("ends_at", isoUtc(endsAt))

    companion object {
        /** One quarter hour. */
        const val MAX_MS = 15 * 60_000L

        fun fromJson(json: JSONObject?): KioskInterrupt? {
            json ?: return null
            val id = json.text("id")
            if (id.isEmpty()) return null

            val start = parseIsoUtc(json.text("starts_at")) ?: return null
            val end = parseIsoUtc(json.text("ends_at")) ?: return null
            // The check runs before capping, so an end equal to the start returns null. Example:
            // start 12:00 and end 13:00 give endsAt 12:15.
            if (end <= start) return null

            // A blank name is stored as null.
            return KioskInterrupt(
                id = id,
                name = if (json.isNull("name")) null else json.text("name").ifEmpty { null },
                startsAt = start,
                endsAt = min(end, start + MAX_MS),
            )
        }
    }
}
