/*
 * Answers whether the current local moment falls inside a date range or a daily time band. Both
 * bounds arrive as Calendars already moved into the device zone; only their calendar date, or
 * only their time of day, is read. Date ranges include both ends; time bands include the start,
 * exclude the end, and wrap past midnight when the end is not after the start.
 */
package com.brivatix.ai.data.restriction

import java.util.Calendar

/**
 * Date and time-of-day range checks against the device clock.
 *
 * Holds no state, so one instance can be shared; [now] defaults to the current moment in the
 * device zone and is a parameter only so a caller can evaluate one fixed instant.
 */
class TimePlanner {

    /**
     * True when today's date (by [now]'s calendar fields) lies between the calendar dates of
     * [start] and [end], both included. The time of day of every argument is ignored, so a range
     * of 2024-05-01 to 2024-05-01 covers that whole day. A start after the end covers nothing.
     */
    fun isDateInRange(start: Calendar, end: Calendar, now: Calendar = Calendar.getInstance()): Boolean {
        val today = dateKey(now)
        return today >= dateKey(start) && today <= dateKey(end)
    }

    /**
     * True when [now]'s time of day lies in the daily band from [start] (included) to [end]
     * (excluded), to the second. When the end is earlier than the start the band runs overnight,
     * so 22:00–02:00 covers 23:30 and 01:00. An end at midnight closes the band at the end of the
     * day, so 18:00–00:00 (which is how "24:00" arrives) covers 18:00 to 23:59:59. Equal bounds,
     * such as 00:00–24:00, cover the whole day.
     */
    fun isTimeInRange(start: Calendar, end: Calendar, now: Calendar = Calendar.getInstance()): Boolean {
        val from = secondOfDay(start)
        val to = secondOfDay(end)
        val at = secondOfDay(now)
        return when {
            from == to -> true
            from < to -> at >= from && at < to
            else -> at >= from || at < to
        }
    }

    /** yyyymmdd as one number, so calendar dates order with plain integer comparison. */
    private fun dateKey(c: Calendar): Int =
        c.get(Calendar.YEAR) * 10_000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH)

    private fun secondOfDay(c: Calendar): Int =
        c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)
}
