/*
 * Keeps a mutable list of pending proof-of-play entries, and record folds each finished play into
 * it by merging with a matching unsealed entry or appending a new one, then trimming to the count
 * cap. Sending runs in steps: takeBatch seals the oldest entries, dueForMqtt keeps those outside
 * the resend backoff, and markMqttSent stamps the offer times that prune later reads. A sealed
 * entry stays listed until remove, prune or the cap drops it. The companion builds the UTC day
 * bucket key and the ISO timestamps, and parses them back.
 */
package com.brivatix.ai.data.pop

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max

/**
 * Proof-of-play queue. Plays are folded into entries keyed by
 * (content, UTC day, status, reason); entries are sealed when taken for a
 * batch or offered over MQTT, and leave the queue on [remove], [prune] or the
 * count cap.
 */
class ContentPopQueue(initial: List<PendingContentPlay> = emptyList()) {

    /**
     * Copied from the initial list, so later changes to the caller's list do not reach the queue;
     * it may start above MAX_ENTRIES until the next record trims it.
     */
    private val items = initial.toMutableList()

    /** Current queue size. */
    val size: Int get() = items.size

    val isEmpty: Boolean get() = items.isEmpty()

    /**
     * Returns a copy, so callers can iterate while the queue keeps changing.
     */
    fun snapshot(): List<PendingContentPlay> = items.toList()

    /**
     * Fold one finished play into the first unsealed entry with the same
     * content, UTC day, status and reason whose play count is below
     * [MAX_PLAY_COUNT]; otherwise start a new entry.
     *
     * [newId] mints the clientEventId for a new entry.
     */
    internal fun record(play: PlayRecord, newId: () -> String) {
        val utcDayOfPlay = utcDay(play.playedAtMs)
        val reason = ContentPlayReport.normalizeReason(play.playbackReason)
        // A negative duration counts as 0 seconds, so a bad clock never lowers an entry's total
        // playbackTime.
        val seconds = play.playbackSeconds.coerceAtLeast(0)
        // Takes the first match in list order; because enforceCap sorts the list by
        // lastPlayedAtMs, that is the oldest eligible bucket once a trim has happened.
        val mergeTarget = items.indexOfFirst { e ->
            !e.sealed &&
                e.contentId == play.contentId &&
                e.utcDay == utcDayOfPlay &&
                e.status == play.status &&
                e.playbackReason == reason &&
                e.playCount < MAX_PLAY_COUNT
        }
        // An entry with playCount at 86,400 no longer matches, so the 86,401st play of that bucket
        // opens a fresh entry with a new clientEventId.
        if (mergeTarget >= 0) {
            val e = items[mergeTarget]
            // Replaced with a copy because the entry is immutable; lastPlayedAtMs keeps the
            // maximum, so a late-arriving older play never moves it backwards.
            items[mergeTarget] = e.copy(
                playCount = e.playCount + 1,
                playbackTime = e.playbackTime + seconds,
                lastPlayedAtMs = max(e.lastPlayedAtMs, play.playedAtMs),
                // Once-ever-wins per bucket.
                userTouched = e.userTouched || play.userTouched,
                // Latest non-null campaign wins.
                campaignId = play.campaignId ?: e.campaignId,
                zoneId = play.zoneId ?: e.zoneId,
                zoneName = play.zoneName ?: e.zoneName
            )
        } else {
            items.add(
                PendingContentPlay(
                    contentId = play.contentId,
                    utcDay = utcDayOfPlay,
                    status = play.status,
                    playbackReason = reason,
                    playCount = 1,
                    playbackTime = seconds,
                    lastPlayedAtMs = play.playedAtMs,
                    clientEventId = newId(),
                    userTouched = play.userTouched,
                    campaignId = play.campaignId,
                    zoneId = play.zoneId,
                    zoneName = play.zoneName
                )
            )
        }
        // A record adds at most one entry, so this usually drops one; a larger initial list is
        // trimmed all at once here.
        enforceCap()
    }

    /**
     * Count cap: once the queue exceeds [MAX_ENTRIES], sort it by
     * lastPlayedAtMs and drop the oldest entries until it fits.
     */
    private fun enforceCap() {
        if (items.size > MAX_ENTRIES) {
            // Sorts in place, so the list order after a trim is oldest play first, sealed or not.
            items.sortBy { it.lastPlayedAtMs }
            while (items.size > MAX_ENTRIES) {
                items.removeAt(0)
            }
        }
    }

    /**
     * Seal up to [count] oldest entries and return sealed copies of them.
     * Sealed entries stay in the queue; they fold no more plays.
     */
    fun takeBatch(count: Int): List<PendingContentPlay> {
        // Sorts a copy, so the queue's own order is untouched; count 0 gives an empty batch, and a
        // negative count makes take throw.
        val batch = items.sortedBy { it.lastPlayedAtMs }.take(count)
            .map { it.copy(sealed = true) }
        // Matches by clientEventId, since the batch holds copies and not the list's own objects.
        val ids = batch.map { it.clientEventId }.toHashSet()
        for (idx in items.indices) {
            if (ids.contains(items[idx].clientEventId)) {
                items[idx] = items[idx].copy(sealed = true)
            }
        }
        return batch
    }

    /**
     * Entries of [batch] still in the queue that were never offered over MQTT
     * or were last offered at least [MQTT_RESEND_MS] ago.
     */
    fun dueForMqtt(batch: List<PendingContentPlay>, nowMs: Long): List<PendingContentPlay> {
        // Looks up the live entries, so batch items already removed or pruned are skipped and the
        // current lastMqttAtMs is used rather than the batch's stale copy.
        val byId = items.associateBy { it.clientEventId }
        return batch
            .mapNotNull { byId[it.clientEventId] }
            .filter { e ->
                val last = e.lastMqttAtMs
                // The boundary counts as due: last offer at 1,000,000 ms and now at 1,900,000 ms
                // gives 900,000 ms, equal to MQTT_RESEND_MS.
                last == null || nowMs - last >= MQTT_RESEND_MS
            }
    }

    /** Seal the given entries and stamp their MQTT offer timestamps. */
    fun markMqttSent(ids: Set<String>, nowMs: Long) {
        for (idx in items.indices) {
            val e = items[idx]
            if (ids.contains(e.clientEventId)) {
                // firstMqttAtMs is set only on the first offer, so later resends do not extend the
                // 24-hour retention.
                items[idx] = e.copy(
                    sealed = true,
                    firstMqttAtMs = e.firstMqttAtMs ?: nowMs,
                    lastMqttAtMs = nowMs
                )
            }
        }
    }

    /**
     * Drop entries first offered over MQTT at least [MQTT_ONLY_RETENTION_MS]
     * ago or last played at least [MAX_AGE_MS] ago. Returns the number removed.
     */
    fun prune(nowMs: Long): Int {
        val before = items.size
        // An entry never offered over MQTT is dropped only by the 30-day age test.
        items.removeAll { e ->
            // Retention counted from the first MQTT offer.
            (e.firstMqttAtMs != null && nowMs - e.firstMqttAtMs >= MQTT_ONLY_RETENTION_MS) ||
                // Absolute age.
                nowMs - e.lastPlayedAtMs >= MAX_AGE_MS
        }
        return before - items.size
    }

    /** Remove entries by clientEventId. Returns the number removed. */
    fun remove(ids: Set<String>): Int {
        val before = items.size
        // Ids with no matching entry are ignored and do not count toward the result.
        items.removeAll { ids.contains(it.clientEventId) }
        return before - items.size
    }

    companion object {
        /** UTC calendar day "yyyy-MM-dd" for an epoch ms — the bucket key. */
        fun utcDay(epochMs: Long): String =
            utcFormat("yyyy-MM-dd").format(Date(epochMs))

        /** ISO-8601 UTC with ms, e.g. `2026-07-16T18:00:00.000Z`. */
        fun isoUtc(epochMs: Long): String =
            utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(Date(epochMs))

        /**
         * Parse an ISO-8601 UTC timestamp (with or without ms) back to epoch
         * ms, or null if it is blank or not one of the accepted shapes.
         */
        fun parseIsoUtc(s: String?): Long? {
            // Null and whitespace-only input both end up empty and return null.
            val v = s?.trim().orEmpty()
            if (v.isEmpty()) return null
            // The millisecond form is tried first; a string without milliseconds fails it and
            // falls through to the second pattern.
            for (pattern in listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'"
            )) {
                try {
                    val f = utcFormat(pattern)
                    // Strict parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them into the next year.
                    f.isLenient = false
                    val pos = ParsePosition(0)
                    val d = f.parse(v, pos)
                    // parse with a ParsePosition returns null instead of throwing, and the index
                    // check rejects trailing text that would otherwise be ignored.
                    if (d != null && pos.index == v.length) return d.time
                } catch (_: Exception) {
                }
            }
            return null
        }

        /**
         * A new formatter per call, so no mutable SimpleDateFormat is shared between calls.
         */
        private fun utcFormat(pattern: String): SimpleDateFormat {
            // Locale.US keeps digits and separators the same whatever the device's default locale
            // is.
            val f = SimpleDateFormat(pattern, Locale.US)
            f.timeZone = TimeZone.getTimeZone("UTC")
            return f
        }

        /** Max entry age (30 days); older entries are dropped by [prune]. */
        const val MAX_AGE_MS: Long = 30L * 24 * 60 * 60 * 1000

        /**
         * Per-entry playCount cap — an entry at the cap takes no more plays,
         * the next play opens a new entry.
         */
        const val MAX_PLAY_COUNT = 86_400

        /** Count cap; past it the oldest entries are dropped. */
        const val MAX_ENTRIES = 5_000

        /** MQTT offer re-send backoff (15 minutes). */
        const val MQTT_RESEND_MS: Long = 15L * 60 * 1000

        /** Retention after the first MQTT offer (24 hours). */
        const val MQTT_ONLY_RETENTION_MS: Long = 24L * 60 * 60 * 1000
    }
}
