/*
 * Decides whether campaigns, media items and interactivity restrictions hold right now for this
 * player. It keeps the player's identity (tags, name, OS, location name) merged from the device
 * details, plus the tags the playlist carries, and evaluates each restriction against that and the
 * device clock. A campaign's period is its date range, weekdays and daily time band; its restriction
 * list is joined OR-of-ANDs through RestrictionLogic. Time bands go through ScheduleWindow, dates
 * through TimePlanner, all in the device's local zone.
 */
package com.brivatix.ai.data.restriction

import android.util.Log
import com.brivatix.ai.adslot.schedule.AdFrequencyPolicy
import com.brivatix.ai.data.settings.ScheduleWindow
import com.brivatix.ai.domain.model.campaign.CampaignSchedule
import com.brivatix.ai.domain.model.campaign.Restriction
import com.brivatix.ai.domain.model.common.Date
import com.brivatix.ai.domain.model.common.Days
import com.brivatix.ai.domain.model.common.Period
import com.brivatix.ai.domain.model.common.Time
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Schedule and restriction evaluation for campaigns, media items and interactivity.
 *
 * Restriction vocabulary (type and operator compare trimmed, case-insensitive, with `_` or a
 * space read as `-`):
 *  - `time`: values `[from, to]` as "HH:MM" (or one "HH:MM-HH:MM"), local. `between`/`in`/`is`
 *    hold inside the band, `not-between`/`not-in`/`is-not` outside it, `before`/`after` compare
 *    with the first value. A recurrence operator ([RECURRENCE_OPERATORS]) marks a repeating
 *    trigger, not a gate, and always holds.
 *  - `date`: values `[start, end]` as "yyyy-MM-dd" (trailing text ignored), both days included;
 *    same operators, one value with `is`/`on` meaning that day.
 *  - `day` (`days`, `day-of-week`, `weekday`): weekday names ("monday", "mon") or ISO numbers
 *    (1 = Monday … 7 = Sunday); `in`/`is` hold on a listed day, `not-in`/`is-not` on any other.
 *  - `player-tag` (`tag`, `tags`): the player's tags; `in`/`is`/`contains`/`any` need one listed
 *    tag, `all` every listed tag, `not-in`/`is-not`/`none` no listed tag.
 *  - `player-name` (`name`), `os` (`platform`), `location` (`location-name`): the player's
 *    identity; `is`/`in` need an equal value, `contains`/`starts-with`/`ends-with` compare text,
 *    and their `not-` forms negate.
 * An unknown type or operator does not hold.
 */
class RestrictionEngine {

    /** Shared date-range math; it holds no state. */
    private val timePlanner = TimePlanner()

    /** Identity from the device details; replaced as a whole so readers see one consistent copy. */
    @Volatile
    private var identity: PlayerContext = PlayerContext.EMPTY

    /** Tags the current playlist reports for this player. */
    @Volatile
    private var playlistTags: List<String> = emptyList()

    /**
     * Merges the device details into the player identity. A null (or blank) value keeps what is
     * already known, so a partial update never erases a field; a non-null tag list replaces the
     * previous identity tags.
     */
    fun mergePlayerIdentity(tags: List<String>?, name: String?, os: String?, location: String?) {
        val old = identity
        identity = PlayerContext(
            tags = tags?.let { cleanTags(it) } ?: old.tags,
            name = name?.trim()?.takeIf { it.isNotEmpty() } ?: old.name,
            os = os?.trim()?.takeIf { it.isNotEmpty() } ?: old.os,
            locationName = location?.trim()?.takeIf { it.isNotEmpty() } ?: old.locationName,
        )
        Log.d(TAG, "player identity: $identity")
    }

    /** Replaces the tags the playlist reports for this player. */
    fun updatePlayerTags(tags: List<String>) {
        playlistTags = cleanTags(tags)
        Log.d(TAG, "playlist player tags: $playlistTags")
    }

    /**
     * True when a campaign may play now: always_play does; otherwise its period (date range,
     * weekdays and daily band) must hold and its restrictions must pass under OR-of-ANDs.
     * [tags] are extra player tags (the campaign's player_tags) added to the known ones.
     */
    fun isCampaignScheduled(schedule: CampaignSchedule, tags: List<String>?): Boolean {
        if (schedule.always_play) return true
        val now = Calendar.getInstance()
        val period: Period? = schedule.period
        if (period != null && !isPeriodActive(period, now)) return false
        return restrictionsPass(schedule.restrictions, tags, now)
    }

    /**
     * The moment (epoch ms) a campaign's period ends for good: the end date at the band's end
     * time, a day later when the band runs overnight, or the end of the end date when no band is
     * given. Null for always_play, a missing period or a missing or unparseable end date.
     */
    fun getCampaignEndTime(schedule: CampaignSchedule): Long? {
        if (schedule.always_play) return null
        val period: Period = schedule.period ?: return null
        val date: Date? = period.date
        val end = parseDate(date?.end) ?: return null
        val time: Time? = period.time
        val from = AdFrequencyPolicy.minutesOf(time?.from)
        val to = AdFrequencyPolicy.minutesOf(time?.to)
        if (to == null) {
            end.add(Calendar.DAY_OF_MONTH, 1)
        } else {
            // Adding minutes lets 24:00 (1440) roll over to the next midnight.
            end.add(Calendar.MINUTE, to)
            if (from != null && to <= from) end.add(Calendar.DAY_OF_MONTH, 1)
        }
        return end.timeInMillis
    }

    /** True when a media item may play now: always_play does; otherwise its restrictions must pass. */
    fun isMediaScheduled(always_play: Boolean, restrictions: List<Restriction>?): Boolean {
        if (always_play) return true
        return restrictionsPass(restrictions, null, Calendar.getInstance())
    }

    /** Evaluates one restriction now, with [tags] added to the player's known tags. */
    fun evaluateRestriction(restriction: Restriction, tags: List<String>?): Boolean =
        evaluate(restriction, tags, Calendar.getInstance())

    // ── Implementation ───────────────────────────────────────────────────────────────────────────

    /** No restrictions hold trivially; otherwise RestrictionLogic's OR-of-ANDs decides. */
    private fun restrictionsPass(restrictions: List<Restriction>?, tags: List<String>?, now: Calendar): Boolean {
        if (restrictions.isNullOrEmpty()) return true
        return RestrictionLogic.passes(restrictions) { evaluate(it, tags, now) }
    }

    private fun isPeriodActive(period: Period, now: Calendar): Boolean {
        val date: Date? = period.date
        val time: Time? = period.time
        // The early-morning part of an overnight band belongs to the date the band started on.
        val from = AdFrequencyPolicy.minutesOf(time?.from)
        val to = AdFrequencyPolicy.minutesOf(time?.to)
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val bandDay = if (from != null && to != null && to <= from && minute < to) {
            (now.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, -1) }
        } else now
        if (!isDateActive(date?.start, date?.end, bandDay)) return false
        val days: Days? = period.days
        val weekdays = days?.let {
            booleanArrayOf(it.sunday, it.monday, it.tuesday, it.wednesday, it.thursday, it.friday, it.saturday)
        } ?: BooleanArray(7) { true }
        return isInBand(time?.from, time?.to, weekdays, now)
    }

    /**
     * Date range check; a blank bound leaves that side open, and a bound that is present but
     * unparseable makes the range fail.
     */
    private fun isDateActive(startRaw: String?, endRaw: String?, now: Calendar): Boolean {
        val start = if (startRaw.isNullOrBlank()) now else parseDate(startRaw) ?: return false
        val end = if (endRaw.isNullOrBlank()) now else parseDate(endRaw) ?: return false
        return timePlanner.isDateInRange(start, end, now)
    }

    /**
     * Daily band on the given weekdays (Sunday first); blank bounds mean the whole day, and an
     * unparseable bound makes the band fail. Overnight bands count on the day they start.
     */
    private fun isInBand(fromRaw: String?, toRaw: String?, weekdays: BooleanArray, now: Calendar): Boolean {
        val from = if (fromRaw.isNullOrBlank()) 0 else AdFrequencyPolicy.minutesOf(fromRaw) ?: return false
        val to = if (toRaw.isNullOrBlank()) MINUTES_PER_DAY else AdFrequencyPolicy.minutesOf(toRaw) ?: return false
        return ScheduleWindow.isInside(ScheduleWindow.Range(weekdays, from, to), now)
    }

    private fun evaluate(restriction: Restriction, tags: List<String>?, now: Calendar): Boolean {
        val type = normalize(restriction.type)
        val op = normalize(restriction.operator)
        val raw: List<String?>? = restriction.values
        val values = cleanTags(raw.orEmpty())
        val result = when (type) {
            "time" -> evaluateTime(op, values, now)
            "date" -> evaluateDate(op, values, now)
            "day", "days", "day-of-week", "days-of-week", "weekday", "weekdays" -> evaluateDay(op, values, now)
            "player-tag", "player-tags", "tag", "tags" -> evaluateTags(op, values, effectiveTags(tags))
            "player-name", "name" -> evaluateText(op, values, identity.name)
            "os", "platform", "os-version" -> evaluateText(op, values, identity.os)
            "location", "location-name" -> evaluateText(op, values, identity.locationName)
            else -> null
        }
        if (result == null) {
            Log.w(TAG, "restriction not understood (type='${restriction.type}', operator='${restriction.operator}') — not satisfied")
        }
        return result ?: false
    }

    private fun evaluateTime(op: String, values: List<String>, now: Calendar): Boolean? {
        if (op in RECURRENCE_OPERATORS) return true
        val nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val bounds = if (values.size == 1 && values[0].contains('-')) values[0].split('-').map { it.trim() } else values
        return when (op) {
            "before" -> AdFrequencyPolicy.minutesOf(bounds.firstOrNull())?.let { nowMinutes < it }
            "after" -> AdFrequencyPolicy.minutesOf(bounds.firstOrNull())?.let { nowMinutes >= it }
            else -> {
                if (bounds.size < 2) return null
                val inside = isInBand(bounds[0], bounds[1], BooleanArray(7) { true }, now)
                inclusion(op, inside)
            }
        }
    }

    private fun evaluateDate(op: String, values: List<String>, now: Calendar): Boolean? {
        val first = parseDate(values.firstOrNull()) ?: return null
        return when (op) {
            "before" -> startOfDay(now).before(first)
            "after" -> startOfDay(now).after(first)
            else -> {
                val last = if (values.size >= 2) parseDate(values[1]) ?: return null else first
                inclusion(op, timePlanner.isDateInRange(first, last, now))
            }
        }
    }

    private fun evaluateDay(op: String, values: List<String>, now: Calendar): Boolean? {
        val listed = values.mapNotNull { dayIndexOf(it) }.toSet()
        if (listed.isEmpty()) return null
        return inclusion(op, (now.get(Calendar.DAY_OF_WEEK) - 1) in listed)
    }

    private fun evaluateTags(op: String, values: List<String>, playerTags: List<String>): Boolean? {
        val have = playerTags.map { it.lowercase() }.toSet()
        val wanted = values.map { it.lowercase() }
        return when (op) {
            "all", "all-of", "contains-all", "has-all", "includes-all" -> wanted.all { it in have }
            "in", "is", "equals", "any", "any-of", "one-of", "contains", "includes", "has" -> wanted.any { it in have }
            "not-in", "is-not", "not-equals", "none", "none-of", "not-contains", "excludes", "not-has" -> wanted.none { it in have }
            else -> null
        }
    }

    private fun evaluateText(op: String, values: List<String>, subject: String?): Boolean? {
        val s = subject?.trim()
        fun any(test: (String, String) -> Boolean) = s != null && values.any { test(s, it) }
        return when (op) {
            "is", "equals", "in", "any-of", "one-of" -> any { a, b -> a.equals(b, ignoreCase = true) }
            "is-not", "not-equals", "not-in", "none-of" -> !any { a, b -> a.equals(b, ignoreCase = true) }
            "contains", "includes" -> any { a, b -> a.contains(b, ignoreCase = true) }
            "not-contains", "excludes" -> !any { a, b -> a.contains(b, ignoreCase = true) }
            "starts-with" -> any { a, b -> a.startsWith(b, ignoreCase = true) }
            "ends-with" -> any { a, b -> a.endsWith(b, ignoreCase = true) }
            else -> null
        }
    }

    /** Maps an inclusion operator onto [inside]; null for an operator of another kind. */
    private fun inclusion(op: String, inside: Boolean): Boolean? = when (op) {
        "between", "in", "is", "on", "equals", "within", "during" -> inside
        "not-between", "not-in", "is-not", "not-on", "not-equals", "outside", "not" -> !inside
        else -> null
    }

    /** Identity tags, playlist tags and the caller's tags together, without repeats. */
    private fun effectiveTags(extra: List<String>?): List<String> =
        (identity.tags + playlistTags + cleanTags(extra.orEmpty())).distinctBy { it.lowercase() }

    /** Trimmed, non-blank entries; Gson may leave nulls in a list. */
    private fun cleanTags(tags: List<String?>): List<String> =
        tags.mapNotNull { it?.trim()?.takeIf { t -> t.isNotEmpty() } }

    /** Sunday-first index 0..6 from a weekday name or an ISO number (1 = Monday … 7 = Sunday). */
    private fun dayIndexOf(value: String): Int? {
        value.toIntOrNull()?.let { return if (it in 1..7) it % 7 else null }
        val key = value.lowercase().take(3)
        return listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat").indexOf(key).takeIf { it >= 0 }
    }

    private fun startOfDay(c: Calendar): Calendar = (c.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    /** Leading "yyyy-MM-dd" as local midnight of that date, or null when absent or unparseable. */
    private fun parseDate(raw: String?): Calendar? {
        val text = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(text)
                ?: return null
            Calendar.getInstance().apply { time = parsed }
        } catch (_: Exception) {
            null
        }
    }

    private fun normalize(raw: String?): String =
        raw.orEmpty().trim().lowercase().replace('_', '-').replace(' ', '-')

    companion object {
        private const val TAG = "RestrictionEngine"
        private const val MINUTES_PER_DAY = 24 * 60

        /**
         * Time-restriction operators that describe a repeating trigger. They are the keywords
         * InteractivityScheduler arms (payload spellings such as "every_day" normalise to these).
         */
        val RECURRENCE_OPERATORS: Set<String> = setOf("every-minute", "every-hour", "every-day", "every-week")
    }
}
