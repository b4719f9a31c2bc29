/*
 * Picks which scheduled entry plays at a wall-clock instant and finds when that choice next
 * changes. Among active entries, player entries outrank group ones, and within one source the
 * later publishedAt wins. A tie keeps the earlier entry in the list.
 */
package com.brivatix.ai.data.kiosk

object KioskScheduleResolver {
    private fun beats(entry: KioskScheduleEntry, other: KioskScheduleEntry) = if (entry.source != other.source) entry.source == "player" else entry.payload.publishedAt > other.payload.publishedAt
    fun activeAt(wall: KioskWall, entries: List<KioskScheduleEntry>): KioskScheduleEntry? = entries.filter { it.schedule.activeAt(wall) }.fold<KioskScheduleEntry, KioskScheduleEntry?>(null) { best, entry -> if (best == null || beats(entry, best)) entry else best }
    fun describeChange(wall: KioskWall, change: KioskWall): String {
        val t = hhmm(change.minute)
        return if (change.epochDay == wall.epochDay) t else "${DAY_NAMES[change.dayOfWeek]} $t"
    }
    fun nextChange(wall: KioskWall, entries: List<KioskScheduleEntry>): KioskWall? {
        val current = activeAt(wall, entries)?.payload?.campaignId
        val marks = sortedSetOf<Long>()
        // Scans nine days from today, adding each schedule edge as minutes to that day's start and
        // keeping only marks after now.
        for (d in wall.epochDay..(wall.epochDay + 8)) for (entry in entries) for (edge in entry.schedule.edges) {
            val mark = KioskWall.MINUTES_PER_DAY * d + edge
            if (mark > wall.absolute) marks.add(mark)
        }
        for (mark in marks) {
            val candidate = KioskWall.ofAbsolute(mark)
            // The first mark whose winning campaign id differs is returned, and null means there
            // is none in the window.
            if (activeAt(candidate, entries)?.payload?.campaignId != current) return candidate
        }
        return null
    }
}
