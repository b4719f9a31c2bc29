/*
 * Turns a working-schedule block into an Open or Closed state for a supplied instant, using
 * ScheduleWindow to parse slots, test membership and find the next opening. Every missing or
 * unusable input resolves to Open. Closed comes only from a non-"always" schedule with valid slots
 * when now is outside all of them. It carries the resolved off-hours mode, message, content and
 * next opening time.
 */
package com.brivatix.ai.data.settings

import com.brivatix.ai.domain.OffHoursContent
import com.brivatix.ai.domain.WorkingSchedule
import java.util.Calendar

/**
 * Pure working-hours decision: we evaluate the `working_hours.schedule`
 * window against the device's own clock.
 *
 * No Android deps; the caller supplies the instant `now`.
 */
object WorkingHours {

    /**
     * What the player should show / do for the current moment.
     *
     * [Open]   — inside the window, play normally.
     * [Closed] — outside the window; render per [mode]. [opensAt] is the next
     *            open instant as epoch millis (null = none found).
     */
    sealed class State {
        data object Open : State()
        data class Closed(
            val mode: Mode,
            val message: String?,
            val content: OffHoursContent?,
            val opensAt: Long?
        ) : State()
    }

    /**
     * Wire format uses the literal strings; an unknown value falls back to
     * BLACK_SCREEN.
     */
    enum class Mode(val wire: String) {
        DISPLAY_OFF("display_off"),
        BLACK_SCREEN("black_screen"),
        MESSAGE("message"),
        CONTENT("content"),
        CONTINUE("continue");

        companion object {
            /**
             * Matching trims and ignores case, so " Message " maps to MESSAGE. Null or any unknown
             * value gives BLACK_SCREEN.
             */
            fun from(wire: String?): Mode =
                entries.firstOrNull { it.wire.equals(wire?.trim(), ignoreCase = true) }
                    ?: BLACK_SCREEN
        }
    }

    /**
     * Evaluate [schedule] at [now]. FAIL-SAFE toward [State.Open]: a missing,
     * malformed, or empty schedule never black-screens the player.
     */
    fun evaluate(schedule: WorkingSchedule?, now: Calendar = Calendar.getInstance()): State {
        if (schedule == null) return State.Open
        val ranges = ScheduleWindow.parse(schedule.schedule)
        val type = schedule.type?.trim()?.lowercase()
        // Always-open, or a block with no usable day slots, plays normally.
        if (type == "always" || (type != "custom" && ranges.isEmpty())) return State.Open
        // A "custom" type with no usable slots also plays normally. Past here, any non-"always"
        // type with slots is evaluated the same way.
        if (ranges.isEmpty()) return State.Open

        if (ScheduleWindow.isInsideAny(ranges, now)) return State.Open

        // Outside every slot → apply off_hours. "continue" keeps the player on
        // despite being out-of-hours.
        val off = schedule.off_hours
        val mode = Mode.from(off?.mode)
        if (mode == Mode.CONTINUE) return State.Open

        // CONTENT without a url, or MESSAGE without text → BLACK_SCREEN.
        val resolvedMode = when {
            mode == Mode.CONTENT && off?.content?.url.isNullOrBlank() -> Mode.BLACK_SCREEN
            mode == Mode.MESSAGE && off?.message.isNullOrBlank() -> Mode.BLACK_SCREEN
            else -> mode
        }

        // Epoch millis of the earliest start after now within eight days, or null when no enabled
        // slot start is found.
        val opensAt = ScheduleWindow.nextStart(ranges, now)?.timeInMillis
        return State.Closed(
            mode = resolvedMode,
            message = off?.message?.trim()?.ifEmpty { null },
            content = off?.content,
            opensAt = opensAt
        )
    }

}
