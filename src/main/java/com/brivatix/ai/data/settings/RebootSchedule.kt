/*
 * Decides whether a configured reboot falls due at a caller-supplied minute. It needs a day of
 * "daily" or the current weekday name, plus a parseable time equal to now's minute of day.
 */
package com.brivatix.ai.data.settings

import com.brivatix.ai.domain.Reboot
import java.util.Calendar

/**
 * Pure decision: does the configured reboot (time "HH:MM", day "daily",
 * "none" or a weekday name) fall due at this wall-clock minute.
 *
 * No Android deps; the caller supplies the instant now. Like WorkingHours this
 * is fail-safe: anything unparseable → never reboot.
 */
object RebootSchedule {
    // Calendar.SUNDAY (1) .. SATURDAY (7) → day slot.
    private val WEEKDAYS = listOf(
        "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"
    )

    fun isDue(reboot: Reboot?, now: Calendar): Boolean {
        if (reboot == null) return false
        val day = reboot.day?.trim()?.lowercase()
        if (day.isNullOrEmpty() || day == "none") return false
        val target = ScheduleWindow.parseTime(reboot.time) ?: return false
        val currentWeekday = WEEKDAYS[now.get(Calendar.DAY_OF_WEEK) - 1]
        if (day != "daily" && day != currentWeekday) return false
        // Exact minute match: "03:30" gives 210, which matches any second from 03:30:00 to
        // 03:30:59.
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) == target
    }
}
