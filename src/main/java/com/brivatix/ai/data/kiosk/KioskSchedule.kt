/*
 * Decides whether a kiosk is active at a wall-clock moment from optional inclusive date bounds,
 * allowed weekdays and a daily minute window, and summarises those rules for display. fromJson
 * normalises raw input by dropping bad dates, out-of-range days and duplicate days and by sorting
 * the days, so activeAt and describe can rely on that shape. hasTimes and overnight are recomputed
 * from the fields on every access.
 */
package com.brivatix.ai.data.kiosk

import org.json.JSONArray
import org.json.JSONObject

/**
 * When in the wall-clock day a kiosk is shown. All fields optional. Day-of-week
 * numbers run Sun=0..Sat=6; a time range given as minutes from midnight may
 * wrap overnight (end before start).
 */
data class KioskSchedule(
    val startDate: String? = null,
    val endDate: String? = null,
    val startMinute: Int? = null,
    val endMinute: Int? = null,
    val days: List<Int> = emptyList(),
) {
    /**
     * Dates are compared as strings, which makes both bounds inclusive.
     */
    private fun dayAllowed(epochDay: Long): Boolean {
        val w = KioskWall(epochDay, 0)
        val date = w.dateKey
        if (startDate != null && date < startDate) return false
        if (endDate != null && date > endDate) return false
        if (days.isNotEmpty() && w.dayOfWeek !in days) return false
        return true
    }

    /** True when this kiosk should be the active layer at [wall]. */
    fun activeAt(wall: KioskWall): Boolean {
        if (!hasTimes) return dayAllowed(wall.epochDay)
        val m = wall.minute
        // With start 540 and end 1020, the window runs from 09:00 inclusive to 17:00 exclusive on
        // an allowed day.
        return if (!overnight) {
            dayAllowed(wall.epochDay) && m >= startMinute!! && m < endMinute!!
        } else {
            // An overnight range belongs to the day it starts on. For start 1320 and end 360,
            // minute 1380 checks today, minute 120 checks yesterday, and minute 600 falls outside.
            when {
                m >= startMinute!! -> dayAllowed(wall.epochDay)        // late block: today's day
                m < endMinute!! -> dayAllowed(wall.epochDay - 1)       // early block: yesterday's day
                else -> false
            }
        }
    }

    /** Days summary the admin would recognise. */
    private fun describeDays(): String = when {
        // The exact-list matches depend on fromJson having sorted the days; any other order falls
        // through to the list of day names.
        days.isEmpty() -> "every day"
        days == listOf(1, 2, 3, 4, 5) -> "Mon–Fri"
        days == listOf(0, 6) -> "Sat–Sun"
        else -> days.joinToString(", ") { DAY_NAMES[it] }
    }

    /** "YYYY-MM-DD" → "<day> <month name>"; an unparseable day is kept as written. */
    private fun prettyDate(date: String): String {
        val parts = date.split("-")
        // A missing or non-numeric month reads as January and is clamped into 1..12, so it always
        // indexes MONTH_NAMES.
        val month = (parts.getOrNull(1)?.toIntOrNull() ?: 1).coerceIn(1, 12)
        val day = parts.getOrNull(2)?.toIntOrNull() ?: parts.getOrNull(2)
        return "$day ${MONTH_NAMES[month - 1]}"
    }

    /** A short summary — e.g. `"Mon–Fri all day"`, or `"always"` with no limits. */
    fun describe(): String {
        if (startDate == null && endDate == null && days.isEmpty() && !hasTimes) return "always"
        val d = describeDays()
        val t = if (hasTimes) "${hhmm(startMinute!!)}–${hhmm(endMinute!!)}" else "all day"
        val core = "$d $t"
        if (startDate == null && endDate == null) return core
        // An open bound shows as an ellipsis, so days 1..5 with no times and only an end date read
        // "Mon–Fri all day (…–<end>)".
        val from = startDate?.let(::prettyDate) ?: "…"
        val to = endDate?.let(::prettyDate) ?: "…"
        return "$core ($from–$to)"
    }

    /** Minute-of-day values where this kiosk's active set could change. */
    internal val edges: List<Int>
        get() = if (hasTimes) listOf(0, startMinute!!, endMinute!!) else listOf(0)

    val hasTimes: Boolean get() = startMinute != null && endMinute != null
    val overnight: Boolean get() = hasTimes && endMinute!! < startMinute!!

    fun toJson(): JSONObject = JSONObject()
        .put("startDate", startDate ?: JSONObject.NULL)
        .put("endDate", endDate ?: JSONObject.NULL)
        .put("startTime", startMinute?.let(::hhmm) ?: JSONObject.NULL)
        .put("endTime", endMinute?.let(::hhmm) ?: JSONObject.NULL)
        .put("days", JSONArray(days))

    companion object {
        val ALWAYS = KioskSchedule()

        /** Tolerant parse; a null object means always active. */
        fun fromJson(json: JSONObject?): KioskSchedule {
            if (json == null) return ALWAYS
            // A date is kept only if it matches DATE_FORMAT.
            fun date(key: String): String? {
                val s = json.text(key)
                return s.takeIf { DATE_FORMAT.matches(it) }
            }
            // A sorted set drops duplicate day numbers and orders the rest for describeDays.
            val days = sortedSetOf<Int>()
            json.optJSONArray("days")?.let { a ->
                for (i in 0 until a.length()) {
                    val v = a.opt(i).let { (it as? Number)?.toInt() ?: it?.toString()?.toIntOrNull() }
                    if (v != null && v in 0..6) days += v
                }
            }
            val start = minutesOf(json.opt("startTime"))
            val end = minutesOf(json.opt("endTime"))
            // Equal start and end times are treated as no time limit rather than as an empty
            // window.
            val hasTimes = start != null && end != null && start != end
            return KioskSchedule(
                startDate = date("startDate"),
                endDate = date("endDate"),
                startMinute = if (hasTimes) start else null,
                endMinute = if (hasTimes) end else null,
                // All seven days is stored as the empty list, which also means every day.
                days = if (days.size == 7) emptyList() else days.toList(),
            )
        }
    }
}
