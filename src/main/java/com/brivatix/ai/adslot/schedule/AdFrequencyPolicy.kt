/*
 * Decides whether an ad slot may play now, from an hourly cap and the time since its last play,
 * and derives that cap from the schedule rules covering the current local time. playsPerHourNow
 * uses rulesCovering, which tests each rule's window with minutesOf and isoWeekday, and its result
 * feeds decide along with counters the caller reads elsewhere. No state is held, so the same
 * inputs always give the same Decision.
 */
package com.brivatix.ai.adslot.schedule

import com.brivatix.ai.adslot.model.AdScheduleRule
import java.util.Calendar

/**
 * Pacing gate for an ad slot based on the schedule's plays-per-hour cap.
 *
 * All functions are pure; the caller supplies the counters
 * ([AdSlotPlayCounterStore]).
 *
 * ## Pacing model
 *
 * Let `active` be the `plays_per_hour` of the rules covering the current
 * time. The cap unit is plays **per hour**; the gate also enforces a minimum
 * spacing of `3600s ÷ plays_per_hour` (scaled by [SPACING_TOLERANCE]) between
 * plays, so plays cannot stack in one burst.
 *
 *   - no cap configured     → ALWAYS allowed
 *   - plays_per_hour <= 0   → never allowed
 *   - else: allowed while plays-this-hour < cap AND since-last-play ≥
 *     (3600s ÷ cap) × [SPACING_TOLERANCE].
 */
object AdFrequencyPolicy {

    /**
     * reason is null when allowed is true and holds one of the REASON_ constants when a play is
     * blocked.
     */
    data class Decision(val allowed: Boolean, val reason: String? = null)

    /** Decide whether a play is permitted NOW.
     *
     * @param playsPerHour the covering rules' `plays_per_hour`
     *   (null = not configured → always allowed). Obtain it via
     *   [playsPerHourNow].
     * @param playsThisHour plays already recorded in the current wall-clock hour
     * @param lastStartMs start time of the most recent play, or null if none
     * @param nowMs current time (injected for deterministic tests) */
    fun decide(
        playsPerHour: Int?,
        playsThisHour: Int,
        lastStartMs: Long?,
        nowMs: Long,
    ): Decision {
        /**
         * Checks run in a fixed order, so the reason reported is the first that fails:
         * non-positive cap, then hourly count, then spacing.
         */
        val cap = playsPerHour ?: return Decision(allowed = true)
        if (cap <= 0) return Decision(allowed = false, reason = REASON_NO_PLAYS)
        if (playsThisHour >= cap) return Decision(allowed = false, reason = REASON_HOURLY_CAP)
        /**
         * Spacing is measured from whatever start time is passed in, even one from an earlier
         * hour.
         */
        if (lastStartMs != null) {
            // Example: a cap of 4 gives 900000 ms, scaled to 810000 ms, so a play 13 minutes after
            // the last is refused and one at 13.5 minutes is allowed.
            val raw = 3_600_000L / cap
            val minInterval = (raw * SPACING_TOLERANCE).toLong()
            if (nowMs - lastStartMs < minInterval) {
                return Decision(allowed = false, reason = REASON_SPACING)
            }
        }
        return Decision(allowed = true)
    }

    /**
     * The frequency cap **in effect right now**.
     *
     * The policy is **all-or-undefined**: the cap applies only when EVERY
     * covering rule sets `plays_per_hour`. If none covers the current time or
     * ANY covering rule omits it, the result is null (never block).
     */
    fun playsPerHourNow(rules: List<AdScheduleRule>, now: Calendar): Int? {
        val covering = rulesCovering(rules, now)
        if (covering.isEmpty() || covering.any { it.plays_per_hour == null }) return null
        // When several covering rules all set a cap, the last in list order wins; caps 6 then 4
        // give 4.
        return covering.mapNotNull { it.plays_per_hour }.lastOrNull()
    }

    /** Rules whose `days` + `from`..`to` window contains [now] (local time).
     * `days` empty or missing = every weekday. ISO weekdays: 1 = Monday … 7 = Sunday.
     * Rules with a malformed `from` or `to` never match. */
    fun rulesCovering(rules: List<AdScheduleRule>, now: Calendar): List<AdScheduleRule> {
        // Minutes after local midnight, so 14:05 becomes 845, tested against each rule's half-open
        // window from inclusive to exclusive.
        val isoDay = isoWeekday(now)
        val nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        return rules.filter { rule ->
            val days = rule.days ?: emptyList()
            // A rule whose from is not earlier than its to, such as 22:00 to 02:00, matches no
            // time of day.
            val fromMin = minutesOf(rule.from) ?: return@filter false
            val toMin = minutesOf(rule.to) ?: return@filter false
            (days.isEmpty() || days.contains(isoDay)) &&
                nowMinutes >= fromMin && nowMinutes < toMin
        }
    }

    /** "HH:MM" → minutes after midnight, or null on malformed input. `"24:00"` is
     * accepted as end of day and maps to 1440, so a window ending at midnight
     * still covers its last minutes. */
    fun minutesOf(hhmm: String?): Int? {
        if (hhmm == null) return null
        // Only the first two colon-separated parts are read, so "9:30" and "09:30:15" both give
        // 570.
        val parts = hhmm.trim().split(":")
        if (parts.size < 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        if (h == 24 && m == 0) return 24 * 60
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    /**
     * Calendar numbers Sunday 1 through Saturday 7; adding 5, taking mod 7 and adding 1 maps
     * Monday (2) to 1 and Sunday (1) to 7.
     */
    fun isoWeekday(cal: Calendar): Int = ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1

    const val REASON_NO_PLAYS = "no_plays_allowed"
    const val REASON_HOURLY_CAP = "hourly_cap"
    const val REASON_SPACING = "spacing"

    /**
     * Fraction of the ideal `3600s ÷ plays_per_hour` interval the gate counts as
     * "enough time elapsed". Absorbs small timing jitter between the gate check
     * and the play timestamp, so exact caps are not under-served by one play.
     */
    const val SPACING_TOLERANCE = 0.9
}
