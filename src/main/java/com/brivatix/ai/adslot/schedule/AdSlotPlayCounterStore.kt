/*
 * Persists per-slot ad play counters in a private SharedPreferences file, so the scheduling gate
 * can check allocation and pacing between backend syncs. Sync data enters through syncBaseline,
 * which writes a per-day baseline and may reset local counters per time frame; each play enters
 * through recordPlay, which increments daypart, hourly and last-start entries. The getters read
 * these back with defaults when a key is absent. Date-scoped keys embed the device's local date at
 * the moment of the call, so reads after midnight see empty counters.
 */
package com.brivatix.ai.adslot.schedule

import android.content.Context
import android.content.SharedPreferences
import com.brivatix.ai.adslot.model.AdSlotPayload
import com.brivatix.ai.adslot.model.PerTimeFrameAllocation
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.SimpleDateFormat
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

/**
 * On-device allocation bookkeeping for ad slots.
 *
 * The backend sends the remaining seconds per time frame with each sync;
 * plays are counted locally in between.
 *
 * Correction model:
 *   - `syncBaseline` SETS `baseline = remaining_seconds` and resets the
 *     local consumed/count counters whenever the server's `used_seconds`
 *     differs from the value last folded in.
 *   - recordPlay only ever ADDS to the local counters; it never changes
 *     the baseline.
 *
 * Counters are keyed by slot id + local calendar date, so a new day starts
 * fresh automatically; older keys get pruned.
 */
@Singleton
class AdSlotPlayCounterStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Every baseline, counter, sync token and last-start entry lives in this one file, which
     * pruneOldKeys scans as a whole.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Adds [consumedSeconds] and one play to the daypart counters, bumps the
     * hourly play count and stamps the last play start. */
    fun recordPlay(slotId: String, daypart: String, consumedSeconds: Int, nowMillis: Long = System.currentTimeMillis()) {
        // Daypart keys take today's device date, while the hour bucket is derived from nowMillis,
        // so a nowMillis from another day files the two under different dates.
        val key = consumedKey(slotId, daypart)
        val countKey = countKey(slotId, daypart)
        val current = prefs.getInt(key, 0)
        val playCount = prefs.getInt(countKey, 0)
        val hourKey = hourKey(slotId, nowMillis)
        prefs.edit()
            .putInt(key, current + consumedSeconds)
            .putInt(countKey, playCount + 1)
            .putInt(hourKey, prefs.getInt(hourKey, 0) + 1)
            .putLong(lastStartKey(slotId), nowMillis)
            .apply()
        // Runs after every recorded play; stale keys are dropped only once the file holds at least
        // PRUNE_ABOVE entries.
        pruneOldKeys()
    }

    /**
     * Apply a sync: set the baseline and, if the server's `used_seconds`
     * changed since the last sync, reset the local consumed and count counters.
     */
    fun syncBaseline(slot: AdSlotPayload) {
        val timelineId = slot.slot_timeline_id
        val frames = slot.schedule?.allocation?.per_time_frame ?: return
        for (frame in frames) {
            // remaining_seconds preferred when present, otherwise total - used.
            val baseline = frame.remaining_seconds ?: ((frame.total_seconds ?: 0) - (frame.used_seconds ?: 0))
            val used = frame.used_seconds ?: 0
            val syncKey = syncTokenKey(timelineId, frame.time_frame)
            // A re-delivered sync with the same `used` must not wipe the local
            // increments recorded since; reset only when `used` changed.
            val lastUsedSynced = prefs.getInt(syncKey, -1)
            // The inner apply is Kotlin's scope function adding puts to the same editor, and the
            // outer apply() writes the baseline and any reset together. The -1 default means the
            // first sync of a frame each day always resets; if used stays at 200 across later
            // syncs, only the baseline is rewritten and local increments survive.
            prefs.edit()
                .putInt(baselineKey(timelineId, frame.time_frame), baseline.coerceAtLeast(0))
                .apply {
                    if (lastUsedSynced != used) {
                        putInt(consumedKey(timelineId, frame.time_frame), 0)
                            .putInt(countKey(timelineId, frame.time_frame), 0)
                            .putInt(syncKey, used)
                    }
                }
                .apply()
        }
    }

    /** The synced baseline for the daypart, or Int.MAX_VALUE if none was synced today. */
    fun getRemainingSeconds(slotId: String, daypart: String): Int =
        prefs.getInt(baselineKey(slotId, daypart), Int.MAX_VALUE)

    /**
     * Seconds added by recordPlay since the last resetting sync today; 0 when nothing was
     * recorded.
     */
    fun getConsumedSeconds(slotId: String, daypart: String): Int =
        prefs.getInt(consumedKey(slotId, daypart), 0)

    /**
     * Plays recorded since the last resetting sync today; reset alongside consumed seconds.
     */
    fun getPlayCount(slotId: String, daypart: String): Int =
        prefs.getInt(countKey(slotId, daypart), 0)

    /** The slot's frequency cap for the daypart, or Int.MAX_VALUE if none is set. */
    fun getFrequencyCap(slot: AdSlotPayload, daypart: String): Int =
        slot.frequency_cap?.per_time_frame?.get(daypart) ?: Int.MAX_VALUE

    // ── Pacing ──────────────────────────────────────────────────────────────
    // Keyed by the wall-clock hour rather than the daypart.

    /** Plays recorded in the wall-clock hour containing [atMs]. */
    fun getHourPlayCount(slotId: String, atMs: Long = System.currentTimeMillis()): Int =
        prefs.getInt(hourKey(slotId, atMs), 0)

    /** Start time of the most recent play, or null if none recorded. */
    fun getLastPlayStartMs(slotId: String): Long? =
        prefs.getLong(lastStartKey(slotId), -1L).takeIf { it > 0L }

    /** Resolve the backend's `allocation.per_time_frame` entry for a daypart. */
    fun findAllocation(slot: AdSlotPayload, daypart: String): PerTimeFrameAllocation? =
        slot.schedule?.allocation?.per_time_frame?.find {
            // Matched case-insensitively, whereas counter keys use time_frame exactly as given.
            it.time_frame.equals(daypart, ignoreCase = true)
        }

    /**
     * Built from today's date at call time, so the same slot and frame map to fresh keys after
     * local midnight.
     */
    private fun baselineKey(slotTimelineId: String, timeFrame: String) =
        "adslot.baseline.${getDateKey()}.$slotTimelineId.$timeFrame"

    private fun consumedKey(slotTimelineId: String, timeFrame: String) =
        "adslot.consumed.${getDateKey()}.$slotTimelineId.$timeFrame"

    private fun countKey(slotTimelineId: String, timeFrame: String) =
        "adslot.count.${getDateKey()}.$slotTimelineId.$timeFrame"

    /** Holds the `used_seconds` value of the last sync that reset the local
     * counters for this frame. Initial value -1 means no sync applied yet. */
    private fun syncTokenKey(slotTimelineId: String, timeFrame: String) =
        "adslot.sync.${getDateKey()}.$slotTimelineId.$timeFrame"

    /** Keyed by the calendar hour containing [atMs]. */
    private fun hourKey(slotTimelineId: String, atMs: Long): String {
        // Formatted in the device's default time zone like getDateKey, so each bucket is a local
        // wall-clock hour; a new formatter per call avoids sharing SimpleDateFormat, which is not
        // thread-safe.
        val hour = SimpleDateFormat("yyyy-MM-dd-HH", Locale.US).format(atMs)
        return "adslot.hour.$hour.$slotTimelineId"
    }

    /** Not date-scoped, so the last-play timestamp survives day and hour
     * rollovers; these keys are never pruned. */
    private fun lastStartKey(slotTimelineId: String) = "adslot.last.$slotTimelineId"

    private fun getDateKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(System.currentTimeMillis())

    private fun pruneOldKeys() {
        // Only prune when the prefs file has grown large
        val all = prefs.all
        // Below the threshold nothing is removed, so keys from earlier days can remain until
        // enough entries accumulate.
        if (all.size < PRUNE_ABOVE) return
        val today = getDateKey()
        val editor = prefs.edit()
        // Any adslot key lacking today's date string counts as stale; this drops hour buckets from
        // earlier days but keeps today's, and last-start keys are excluded by prefix.
        val stale = all.keys.filter { key ->
            key.startsWith("adslot.") && !key.startsWith("adslot.last.") && !key.contains(today)
        }
        stale.forEach { editor.remove(it) }
        editor.apply()
    }

    companion object {
        /**
         * File name given to getSharedPreferences; changing it leaves all previously stored
         * counters unread.
         */
        private const val PREFS_NAME = "adslot.play.counters"
        /** Don't bother pruning below this many entries */
        private const val PRUNE_ABOVE = 500
    }
}
