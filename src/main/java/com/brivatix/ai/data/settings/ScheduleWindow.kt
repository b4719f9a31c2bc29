/*
 * Turns wire slots, each a seven-day bitmask with "HH:MM" bounds, into Range values. It then
 * answers two questions against a caller-supplied Calendar: whether now sits inside any range, and
 * when the next range opens. parse drops any slot with a bad time or no active day, so an empty
 * list means no usable schedule. isInside and nextStart both index the bitmask with DAY_OF_WEEK
 * minus one.
 */
package com.brivatix.ai.data.settings

import com.google.gson.JsonElement
import com.brivatix.ai.domain.ScheduleSlot
import java.util.Calendar

/**
 * Shared time-window math for working-hours schedules.
 *
 * The same slot shape (days bitmask + from/to "HH:MM") drives two decisions:
 * is-the-device-inside-a-slot and when does the next slot open.
 *
 * No Android deps; the caller supplies the wall clock.
 *
 * `days` is the wire bitmask string: 7 chars, e.g. `"0111110"`, leftmost Sunday →
 * rightmost Saturday, "1" = active.
 */
object ScheduleWindow {

    /** One enabled day × time window. */
    data class Range(
        val days: BooleanArray,
        val fromMinute: Int,
        val toMinute: Int
    ) {
        /** to ≤ from spans midnight (e.g. 20:00→07:00). */
        val overnight: Boolean get() = toMinute <= fromMinute

        /**
         * A data class compares BooleanArray by identity, so equality and the hash are built from
         * the array contents instead.
         */
        override fun equals(other: Any?): Boolean =
            other is Range && days.contentEquals(other.days) &&
                fromMinute == other.fromMinute && toMinute == other.toMinute

        override fun hashCode(): Int =
            (days.contentHashCode() * 31 + fromMinute) * 31 + toMinute
    }

    /**
     * Calendar.DAY_OF_WEEK is 1 (Sunday)..7 (Saturday) and matches the
     * bitmask's leftmost-Sunday ordering directly.
     */
    private fun dayIndex(calendar: Calendar): Int = calendar.get(Calendar.DAY_OF_WEEK) - 1

    private fun minuteOfDay(calendar: Calendar): Int =
        calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)

    /** Whether `now` falls inside `range`, overnight windows included. */
    fun isInside(range: Range, now: Calendar): Boolean {
        val today = dayIndex(now)
        val minutes = minuteOfDay(now)
        if (!range.overnight) {
            return range.days[today] && minutes >= range.fromMinute && minutes < range.toMinute
        }
        // Adding 6 mod 7 steps back one day without going negative: Sunday (0) gives Saturday (6).
        val yesterday = (today + 6) % 7
        // An overnight range is split in two. The evening part needs today enabled, and the
        // early-morning part needs yesterday enabled. For 20:00→07:00 with only Monday on, Tuesday
        // 06:00 is inside but Monday 06:00 is not.
        return (range.days[today] && minutes >= range.fromMinute) ||
            (range.days[yesterday] && minutes < range.toMinute)
    }

    /** Whether `now` falls inside any of the ranges. */
    fun isInsideAny(ranges: List<Range>, now: Calendar): Boolean =
        ranges.any { isInside(it, now) }

    /**
     * Earliest window-start strictly after `now` across the ranges, or null
     * when none is found within the coming week.
     */
    fun nextStart(ranges: List<Range>, now: Calendar): Calendar? {
        if (ranges.isEmpty()) return null
        // 8 days covers a full week plus "today".
        for (offset in 0..7) {
            val day = now.clone() as Calendar
            day.add(Calendar.DAY_OF_YEAR, offset)
            // Zeroing seconds and milliseconds makes each candidate start land exactly on its
            // minute.
            day.set(Calendar.SECOND, 0)
            day.set(Calendar.MILLISECOND, 0)
            val dayIdx = dayIndex(day)
            var earliest: Calendar? = null
            for (r in ranges) {
                if (!r.days[dayIdx]) continue
                val start = day.clone() as Calendar
                start.set(Calendar.HOUR_OF_DAY, r.fromMinute / 60)
                start.set(Calendar.MINUTE, r.fromMinute % 60)
                // The start must be strictly later than now, so a start equal to or before now is
                // skipped. Offset 7 brings the same weekday round again for a start already passed
                // today.
                if (start.after(now) && (earliest == null || start.before(earliest))) {
                    earliest = start
                }
            }
            // Days are scanned in order, so the first day with any later start holds the overall
            // earliest one.
            if (earliest != null) return earliest
        }
        return null
    }

    /**
     * Build ranges from a per-slot `{days, from, to}` list. Invalid slots
     * (unparseable times, empty/garbage days bitmask) are dropped,
     * which is what keeps WorkingHours fail-safe.
     */
    fun parse(slots: List<ScheduleSlot>?): List<Range> = (slots ?: emptyList()).mapNotNull { slot ->
        val from = parseTime(slot.from) ?: return@mapNotNull null
        val to = parseTime(slot.to) ?: return@mapNotNull null
        val days = parseDays(slot.days)
        // A slot whose bitmask is all off, including a garbled one, can never apply and is
        // dropped.
        if (!days.any { it }) return@mapNotNull null
        Range(days = days, fromMinute = from, toMinute = to)
    }

    /** Parse the 7-char 0/1 bitmask. Anything not exactly 7×(0|1) is all-off. */
    fun parseDays(element: JsonElement?): BooleanArray {
        val bitmask = when {
            element == null || element.isJsonNull -> null
            // An array is read through its first element, if that is a primitive.
            element.isJsonArray -> element.asJsonArray.firstOrNull()
                ?.takeIf { it.isJsonPrimitive }?.asString
            element.isJsonPrimitive -> element.asString
            else -> null
        }?.trim()
        // A wrong length or any character other than 0 or 1 yields all days off, so parse then
        // discards the slot.
        if (bitmask == null || bitmask.length != 7 || !bitmask.all { it == '0' || it == '1' }) {
            return BooleanArray(7) { false }
        }
        return BooleanArray(7) { bitmask[it] == '1' }
    }

    /** "HH:MM" → minutes since midnight, "24:00" ≡ 1440; null when invalid. */
    fun parseTime(raw: String?): Int? {
        val parts = raw?.trim()?.split(":") ?: return null
        if (parts.size != 2) return null
        val hour = parts[0].toIntOrNull() ?: return null
        val minute = parts[1].toIntOrNull() ?: return null
        // 24:00 is the one out-of-range value accepted, giving 1440, so a window like 18:00→24:00
        // runs through 23:59. Values such as 24:01 fail the range check below.
        if (hour == 24 && minute == 0) return MINUTES_PER_DAY
        if (hour !in 0..23 || minute !in 0..59) return null
        return hour * 60 + minute
    }

    private const val MINUTES_PER_DAY = 24 * 60
}
