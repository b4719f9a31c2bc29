/*
 * Decides whether an ad slot may play now by running gates in a fixed order: flight dates, daily
 * time band, daypart list, then a frequency limit. The first gate that fails returns its block
 * reason string, and null means the slot may play. Payload dates and times are parsed as UTC into
 * local-zone Calendars (a date keeps its calendar day) and handed to TimePlanner for the range
 * checks. Frequency is judged either by AdFrequencyPolicy using hourly counts from
 * AdSlotPlayCounterStore, or by the per-daypart cap and count from that same store.
 */
package com.brivatix.ai.adslot.schedule

import android.util.Log
import com.brivatix.ai.adslot.model.AdSlotPayload
import com.brivatix.ai.data.restriction.TimePlanner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Determines whether an ad slot timeline payload should be displayed right now.
 *
 * Timezone model
 * ──────────────
 * • Dates and times in the payload are interpreted as **UTC**.
 * • They are converted to the **device's local timezone** before being compared
 *   through [TimePlanner]; a date, being a whole day, keeps its calendar day.
 *
 * | Condition                               | Source field(s)                                 |
 * |----------------------------------------|-------------------------------------------------|
 * | Current date is within flight range    | `start_date`, `end_date`                        |
 * | Current time is within daily time band | `start_time`, `end_time`                        |
 * | Current daypart is allowed             | `schedule.dayparts` (schedule without rules)    |
 * | Frequency not exceeded                 | `schedule.rules`, else the per-daypart cap      |
 *
 * `status` and `flight_status` are only logged; they do not block playback.
 */
@Singleton
class AdSlotScheduleEvaluator @Inject constructor(
    private val timePlanner: TimePlanner,
    private val playCounterStore: AdSlotPlayCounterStore
) {

    /**
     * Delegates to blockReason, so each call also triggers the counter store's baseline sync.
     */
    fun shouldPlay(slot: AdSlotPayload): Boolean {
        return blockReason(slot) == null
    }

    /**
     * Returns one of [BLOCK_SCHEDULE], [BLOCK_FREQUENCY], or null when eligible to play.
     */
    fun blockReason(slot: AdSlotPayload): String? {
        // Runs before any gate, so the store is synced on every evaluation, including those that
        // end blocked.
        playCounterStore.syncBaseline(slot)

        // Logged only; the flag never changes the result.
        if (slot.skip_playback) {
            Log.d(TAG, "skip_playback=true for ${slot.slot_timeline_id}, ignoring — using time-based scheduling")
        }
        if (!isLiveStatus(slot.status) || !isLiveStatus(slot.flight_status)) {
            Log.d(TAG, "slot status: status=${slot.status} flight=${slot.flight_status} (non-cancelled statuses allowed)")
        }

        // 0. Date range (UTC → local date)
        if (!isWithinFlightDates(slot)) {
            Log.d(TAG, "outside flight dates for ${slot.slot_timeline_id}")
            // Date and time failures both return BLOCK_SCHEDULE, so only the log line tells which
            // gate failed.
            return BLOCK_SCHEDULE
        }

        // 0b. Daily time range (UTC → local time)
        if (!isWithinFlightTimes(slot)) {
            Log.d(TAG, "outside flight times for ${slot.slot_timeline_id}")
            return BLOCK_SCHEDULE
        }

        // Resolved once and shared by the daypart gate and the per-daypart cap, so both use the
        // same bucket even if the clock crosses a boundary mid-call.
        val daypart = DaypartResolver.currentDaypart()

        // 1. Daypart restriction, only for an enabled schedule without rules
        val schedule = slot.schedule
        // A disabled schedule, or one that has rules, skips the daypart list entirely.
        if (schedule != null && schedule.enabled && schedule.rules.isNullOrEmpty()) {
            val dayparts = schedule.dayparts ?: emptyList()
            // A null or empty list allows every daypart; matching ignores case, so "Morning"
            // passes during morning.
            if (dayparts.isNotEmpty() && dayparts.none { it.equals(daypart, ignoreCase = true) }) {
                Log.d(TAG, "daypart $daypart not in $dayparts")
                return BLOCK_SCHEDULE
            }
        }

        // 2. Frequency: hourly rules when present, otherwise the per-daypart cap
        val rules = schedule?.rules ?: emptyList()
        if (rules.isNotEmpty()) {
            // One Calendar snapshot feeds both the rule lookup and the counter queries, so they
            // agree on the current hour.
            val now = Calendar.getInstance()
            val maxPerHour = AdFrequencyPolicy.playsPerHourNow(rules, now)
            val decision = AdFrequencyPolicy.decide(
                maxPerHour,
                playCounterStore.getHourPlayCount(
                    slot.slot_timeline_id,
                    now.timeInMillis
                ),
                playCounterStore.getLastPlayStartMs(slot.slot_timeline_id),
                now.timeInMillis
            )
            if (!decision.allowed) {
                Log.d(TAG, "frequency: ${decision.reason} (cap $maxPerHour/h) for ${slot.slot_timeline_id}")
                return BLOCK_FREQUENCY
            }
        } else {
            // Blocks when count >= cap: with cap 3, a count of 2 plays and a count of 3 blocks; a
            // cap of 0 always blocks.
            val cap = playCounterStore.getFrequencyCap(slot, daypart)
            val count = playCounterStore.getPlayCount(slot.slot_timeline_id, daypart)
            if (count >= cap) {
                Log.d(TAG, "frequency cap reached: $count >= $cap")
                return BLOCK_FREQUENCY
            }
        }

        Log.d(TAG, "ad slot ${slot.slot_timeline_id} allowed to play (time-based)")
        return null
    }

    /**
     * Returns false only for a cancelled status; a missing or blank status counts as live.
     */
    private fun isLiveStatus(status: String?): Boolean =
        status.isNullOrBlank() || !status.equals("cancelled", ignoreCase = true)

    /** @return true if current local date is within flight range (UTC fields). */
    private fun isWithinFlightDates(payload: AdSlotPayload): Boolean {
        // A missing start or end turns the date gate off, but a present value that fails to parse
        // blocks below.
        val startRaw = payload.start_date ?: return true
        val endRaw = payload.end_date ?: return true

        // A parse failure returns false, which becomes BLOCK_SCHEDULE.
        val startLocal = parseDateToLocal(startRaw) ?: return false
        val endLocal = parseDateToLocal(endRaw) ?: return false

        Log.d(
            TAG,
            "flight dates: start=${localDateFormat.format(startLocal.time)} " +
                "end=${localDateFormat.format(endLocal.time)} (UTC→local)"
        )

        return timePlanner.isDateInRange(startLocal, endLocal)
    }

    /** @return true if current local time is within daily start/end (UTC fields). */
    private fun isWithinFlightTimes(payload: AdSlotPayload): Boolean {
        // Same rule as dates: a missing bound turns the gate off, and an unparseable one blocks.
        val startRaw = payload.start_time ?: return true
        val endRaw = payload.end_time ?: return true

        val startLocal = parseTimeUtcToLocal(startRaw) ?: return false
        val endLocal = parseTimeUtcToLocal(endRaw) ?: return false

        Log.d(
            TAG,
            "flight times: UTC ${startRaw}-${endRaw} → local " +
                "${localTimeFormat.format(startLocal.time)}-${localTimeFormat.format(endLocal.time)}"
        )

        return timePlanner.isTimeInRange(startLocal, endLocal)
    }

    /**
     * Interpret the leading `yyyy-MM-dd` of a date string as that calendar day, and return a
     * [Calendar] at its start in the **device local zone** for date comparison.
     */
    private fun parseDateToLocal(raw: String): Calendar? {
        // The pattern reads only the leading date, so a full timestamp is accepted and its time
        // part dropped. A flight date is a whole day, so it is read in the local zone: UTC
        // midnight's local time would be the previous day in UTC−5.
        val instant = try {
            localDateFormat.parse(raw.trim())
        } catch (_: Exception) {
            null
        } ?: return null

        return Calendar.getInstance(localTimeZone).apply { time = instant }
    }

    /**
     * Interpret a time string as a UTC clock time, then return a [Calendar] in the
     * **device local zone** pinned to 1970-01-01 for time-of-day comparison.
     */
    private fun parseTimeUtcToLocal(raw: String): Calendar? {
        // HH:mm:ss is tried first because HH:mm would also accept "10:00:30" and silently drop the
        // seconds; "10:00" fails the first pattern and falls through to the second.
        for (fmt in timeFormattersUtc) {
            try {
                // The parsed instant is the UTC clock time on the epoch day; a local Calendar
                // shifts it, e.g. 10:00 UTC becomes 12:00 in UTC+2.
                val utcClock = fmt.parse(raw.trim()) ?: continue
                val local = Calendar.getInstance(localTimeZone)
                local.time = utcClock
                // Pinning to the epoch day leaves only the time of day to compare. Any day roll
                // from the zone shift is dropped, so 23:00 UTC in UTC+2 becomes 01:00 on that same
                // pinned day.
                local.set(Calendar.YEAR, 1970)
                local.set(Calendar.MONTH, Calendar.JANUARY)
                local.set(Calendar.DAY_OF_MONTH, 1)
                return local
            } catch (_: Exception) {
                // try next format
            }
        }
        return null
    }

    /**
     * BLOCK_SCHEDULE and BLOCK_FREQUENCY are the only non-null values blockReason returns.
     */
    companion object {
        private const val TAG = "AdSlotScheduleEvaluator"
        const val BLOCK_SCHEDULE = "schedule"
        const val BLOCK_FREQUENCY = "frequency"
    }

    private val utcTimeZone: TimeZone = TimeZone.getTimeZone("UTC")
    /**
     * Read once at construction; because the class is a singleton, a later change of the device
     * zone is not seen by parsing or logging.
     */
    private val localTimeZone: TimeZone = TimeZone.getDefault()

    /**
     * Parses clock times as UTC wall-clock, e.g. 10:00:00, 10:00.
     * The parsed time is moved to local zone via [parseTimeUtcToLocal].
     */
    private val timeFormattersUtc = listOf(
        SimpleDateFormat("HH:mm:ss", Locale.US).apply { timeZone = utcTimeZone },
        SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = utcTimeZone }
    )

    /**
     * Used only to format log output.
     */
    private val localTimeFormat = SimpleDateFormat("HH:mm:ss", Locale.US).apply {
        timeZone = localTimeZone
    }

    /**
     * Reads flight dates (trailing text is ignored) and formats them for the log.
     */
    private val localDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = localTimeZone
    }
}
