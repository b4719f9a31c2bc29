/*
 * Turns a UTC instant into a day number and a minute of the day as seen in a schedule's zone. wall
 * resolves the zone through zoneOf, shifts the instant by that zone's offset at that instant, then
 * splits the shifted millis into whole days since the epoch and minutes into the day. zoneOf tries
 * the platform's zone ids before parsing an offset, so an id the platform knows is never read as
 * an offset.
 */
package com.brivatix.ai.data.kiosk

import java.util.Locale
import java.util.TimeZone

/**
 * Wall-clock time by each schedule's own zone. All functions take `now` instead of reading the
 * clock. The wall-clock moment is computed by applying the zone offset to a UTC instant.
 *
 * Timezone, in order of preference: a real IANA id (`Europe/Bucharest`); a fixed offset
 * (`UTC+5:45`, `+05:30`, `GMT-3`) mapped to a fixed-offset GMT zone; otherwise the kiosk's local
 * zone. Fixed offsets can't follow DST.
 */
object KioskClock {

    /** Offset forms such as "UTC+5:45", "GMT-8" or "+2". */
    private val OFFSET = Regex("""^(?:UTC|GMT)?\s*([+-])(\d{1,2})(?::?(\d{2}))?$""", RegexOption.IGNORE_CASE)

    /**
     * Built once, on first use; membership is an exact, case-sensitive string match.
     */
    private val knownZones: Set<String> by lazy {
        TimeZone.getAvailableIDs().toSet()
    }

    /** Wall-clock `now` in [zoneId]'s rules. An unknown zone falls back to local. */
    fun wall(now: Long, zoneId: String?): KioskWall {
        val zone = zoneOf(zoneId)
        // A null zone uses the device default. Example: now 0 in GMT+05:45 gives local 20,700,000
        // ms, so epochDay 0 and minuteOfDay 345.
        val local = now + (zone?.getOffset(now) ?: TimeZone.getDefault().getOffset(now))
        // floorDiv and floorMod keep minuteOfDay in 0..1439 even when local is negative.
        return KioskWall(
            epochDay = Math.floorDiv(local, 86_400_000L),
            minute = (Math.floorMod(local, 86_400_000L) / 60_000L).toInt(),
        )
    }

    /** The TimeZone for an id, or null when there is none to map. */
    fun zoneOf(zoneId: String?): TimeZone? {
        val raw = zoneId?.trim().orEmpty()
        // Null, empty or blank ids map to null, so wall uses the local zone.
        if (raw.isEmpty()) return null
        if (raw in knownZones) return TimeZone.getTimeZone(raw)
        val m = OFFSET.find(raw) ?: return null
        val hours = m.groupValues[2].toInt()
        val minutes = m.groupValues[3].ifEmpty { "0" }.toInt()
        // "UTC+5:45" passes and becomes "GMT+05:45"; "+2" has no minute group and becomes
        // "GMT+02:00"; "+15" is rejected.
        if (hours > 14 || minutes > 59) return null
        return TimeZone.getTimeZone(
            "GMT%s%02d:%02d".format(Locale.US, m.groupValues[1], hours, minutes)
        )
    }
}
