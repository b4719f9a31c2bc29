/*
 * Decides each tick whether a scheduled interrupt overrides kiosk playback, and builds the
 * operator lines logged at its start and end.
 */
package com.brivatix.ai.data.kiosk

/**
 * Player-local kiosk break rules:
 *
 *  - an interrupt already in progress is kept until it ends;
 *  - otherwise an interrupt is chosen fresh from the schedule each tick;
 *  - an interrupt never displaces an active kiosk session.
 */
object KioskBreakPolicy {

    /**
     * One resolution step: the interrupt governing [now], or null for
     * normal playback. An interrupt already in progress is sticky and
     * always wins; a *new* scheduled interrupt is chosen only while
     * [sessionActive] is false and [breakEnabled] is on.
     */
    fun next(
        current: KioskInterrupt?,
        schedule: KioskScheduleSet,
        breakEnabled: Boolean,
        sessionActive: Boolean,
        now: Long,
    ): KioskInterrupt? = when {
        // Checked first, so a running interrupt continues even when breaks are disabled or a
        // session is active.
        current?.activeAt(now) == true -> current
        // Also reached when current has ended. With breaks off or a session active, this yields
        // null.
        breakEnabled && !sessionActive -> schedule.interruptAt(now)
        else -> null
    }

    /** Operator line written when an interrupt begins. */
    fun startLine(interrupt: KioskInterrupt): String {
        val name = interrupt.name
        // An unnamed interrupt gets no parenthesised part, just "break for approved content until
        // …".
        val suffix = if (name == null) "" else " ($name)"
        return "break for approved content$suffix until ${isoUtc(interrupt.endsAt)}"
    }

    /** Operator line written when an interrupt ends. */
    const val END_LINE = "break over: kiosk back on screen"
}
