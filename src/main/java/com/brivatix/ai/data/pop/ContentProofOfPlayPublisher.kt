/*
 * Records finished content plays into a queue persisted as JSON in shared preferences and delivers
 * them from a background loop started at construction. The report methods drop ad slots,
 * kiosk-covered plays and items without an item_id, then append a PlayRecord under lock and
 * persist the whole queue. Each round prunes the queue, takes up to ten batches of 200, posts each
 * batch over REST, and removes entries only for confirmed ids or a Drop outcome. When REST fails,
 * the batch is also published over MQTT if connected, but the entries stay queued. Every queue
 * access goes through lock, and the queue is loaded lazily on first access, with legacy entries
 * merged in.
 */
package com.brivatix.ai.data.pop

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.brivatix.ai.data.kiosk.KioskCoverage
import com.brivatix.ai.data.mqtt.MqttClientHelper
import com.brivatix.ai.data.repository.Repository
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.utils.Utils

import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Proof of Play pipeline for content plays.
 *
 * A play is recorded into the persistent [ContentPopQueue] when playback ends; a periodic
 * publisher later delivers the queue over REST in bounded batches, with an MQTT fallback
 * when REST is unavailable. Entries stay queued until REST confirms or rejects them.
 */
@Singleton
class ContentProofOfPlayPublisher @Inject constructor(
    @ApplicationContext private val context: Context,
    private val mqttClientHelper: MqttClientHelper,
    private val sharedPrefsHelper: SharedPrefsHelper,
    private val popKeyStore: PopKeyStore,
) {

    companion object {
        private const val TAG = "ContentPoP"
        private const val PUBLISH_INTERVAL_MS = 120_000L  // Periodic cycle every 2 minutes
        private const val PREF_QUEUE = "pop.pending.v2"
        private const val PREF_LEGACY_REPORTS = "pop.pending.reports" // legacy list, migrated once
        private const val MAX_BATCH_SIZE = 200
        /**
         * Together with MAX_BATCH_SIZE this caps one round at 10 × 200 = 2000 entries; a larger
         * backlog waits for later rounds.
         */
        private const val MAX_BATCHES_PER_ROUND = 10              // bounded catch-up per cycle
        private const val BATCH_GAP_MS = 500L

        /**
         * Content type for the REST body built by postRest.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    private val gson = Gson()
    /**
     * SupervisorJob keeps a failing child, such as the coroutine launched from the MQTT success
     * callback, from cancelling the publisher loop in the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Guards queue and every persistLocked call, so the stored JSON is always written from the
     * same in-memory state that was just changed.
     */
    private val lock = Any()
    /**
     * Stays null until queueLocked first loads it; never read directly outside queueLocked.
     */
    private var queue: ContentPopQueue? = null
    /**
     * Drives PopDeliveryPolicy.backoffMs. It grows on Unauthorized and Retry outcomes and is reset
     * by a confirmed batch, a dropped batch or an empty queue.
     */
    private var consecutiveFailures = 0

    /**
     * Because the loop delays before publishing, the first delivery attempt comes one full
     * interval after construction.
     */
    init {
        startPeriodicPublisher()
    }

    // Entry shape of the legacy pending-reports store.
    private data class LegacyReport(
        @SerializedName("content_id") val contentId: String?,
        @SerializedName("play_count") val playCount: Int?,
        @SerializedName("played_at") val playedAt: String?,
        @SerializedName("playback_time") val playbackTime: Int?,
        @SerializedName("status") val status: String?,
        @SerializedName("playback_reason") val playbackReason: String?,
        @SerializedName("client_event_id") val clientEventId: String?,
    )

    fun reportCompletedPlay(tracker: ContentPlayTracker) {
        if (isAdSlot(tracker)) return
        recordPlay(tracker, "completed")
    }

    fun reportFailedPlay(tracker: ContentPlayTracker) {
        if (isAdSlot(tracker)) return
        recordPlay(tracker, "failed")
    }

    fun reportPartialPlay(tracker: ContentPlayTracker) {
        if (isAdSlot(tracker)) return
        recordPlay(tracker, "partial")
    }

    /** No-op: there are no local play counts to reset. */
    fun resetPlayCounts() {
        // intentionally empty
    }

    /**
     * Ad slots are filtered out before recordPlay, so they never reach the queue.
     */
    private fun isAdSlot(tracker: ContentPlayTracker): Boolean =
        tracker.mediaItem.mediaType == "ad_slot"

    /**
     * All five fields must be non-null. loadPersisted discards any stored entry that fails this
     * check.
     */
    private fun isUsable(play: PendingContentPlay): Boolean =
        play.contentId != null && play.clientEventId != null && play.utcDay != null &&
            play.status != null && play.playbackReason != null

    private fun recordPlay(tracker: ContentPlayTracker, status: String) {
        // Plays covered by a kiosk campaign are not reported here.
        if (KioskCoverage.coveredDuring(tracker.startTimeMs)) {
            Log.d(TAG, "${tracker.mediaItem.id} was covered by a kiosk campaign — not reported")
            return
        }

        // Reports use the content item_id, not mediaItem.id.
        val contentItemId = tracker.mediaItem.item_id?.ifBlank { null }
        // ifBlank turns an empty or whitespace item_id into null, so those plays are skipped as
        // well.
        if (contentItemId == null) {
            Log.d(TAG, "No item_id on ${tracker.mediaItem.id} (${tracker.mediaItem.mediaType}) — not reported")
            return
        }

        val elapsedTime = tracker.elapsedSeconds
        val startTimeMs = tracker.startTimeMs
        val playbackReason = tracker.playbackReason
        val userTouched = tracker.wasTouched()
        val campaignId = tracker.campaignId?.ifBlank { null }
        val zoneId = tracker.zoneId
        val zoneName = tracker.zoneName

        val record = PlayRecord(
            contentId = contentItemId,
            playedAtMs = startTimeMs,
            playbackSeconds = elapsedTime,
            status = status,
            playbackReason = playbackReason,
            userTouched = userTouched,
            campaignId = campaignId,
            zoneId = zoneId,
            zoneName = zoneName,
        )

        // The UUID generator is passed as a lambda, so each call yields a fresh client event id
        // whenever the queue decides to use one. Recording and persisting in one lock keeps the
        // publisher from snapshotting a half-updated queue.
        synchronized(lock) {
            val q = queueLocked()
            q.record(
                record,
                newId = { UUID.randomUUID().toString() },
            )
            persistLocked(q)
        }

        Log.d(TAG, "Recorded play locally: content_id=$contentItemId, status=$status, " +
            "reason=${record.playbackReason}, touched=${record.userTouched}, " +
            "elapsed=${elapsedTime}s")
    }

    private fun startPeriodicPublisher() {
        scope.launch {
            var nextDelay = PUBLISH_INTERVAL_MS
            while (true) {
                delay(nextDelay)
                // The delay for the next round is whatever publishPendingReports returns, either
                // the fixed interval or a backoff. An exception falls back to the fixed interval.
                nextDelay = try {
                    publishPendingReports()
                } catch (e: Exception) {
                    Log.e(TAG, "Error in periodic publisher loop", e)
                    PUBLISH_INTERVAL_MS
                }
            }
        }
    }

    /**
     * One delivery round. Drains the persisted queue in bounded batches and returns the
     * delay before the next round.
     */
    private suspend fun publishPendingReports(): Long {
        val playerCode = sharedPrefsHelper.getString("device.details.code")
        // Without a player code nothing can be addressed, so the round ends before touching the
        // queue.
        if (playerCode.isNullOrBlank()) {
            Log.w(TAG, "Cannot publish content PoP: player_code missing")
            return PUBLISH_INTERVAL_MS
        }

        // Drop entries that can no longer be delivered.
        val pruned = synchronized(lock) {
            val q = queueLocked()
            // Prune gets the current wall-clock time. The result is persisted even when nothing
            // was removed.
            val n = q.prune(System.currentTimeMillis())
            persistLocked(q)
            n
        }
        if (pruned > 0) {
            Log.i(TAG, "Dropped $pruned PoP entries (MQTT-only for 24h or older than 30 days)")
        }

        val hasWork = synchronized(lock) { !queueLocked().isEmpty }
        if (!hasWork) {
            // With nothing to send, the failure streak resets so a later failure starts backoff
            // from the beginning.
            consecutiveFailures = 0
            return PUBLISH_INTERVAL_MS
        }

        // Being offline returns the normal interval without counting a failure, so backoff does
        // not grow while the network is down.
        if (!Utils.isInternetAvailable(context)) {
            Log.d(TAG, "No network — PoP stays queued")
            return PUBLISH_INTERVAL_MS // retry next cycle
        }

        for (round in 0 until MAX_BATCHES_PER_ROUND) {
            // Rounds after the first wait 500 ms, so a full round of 10 batches spends about 4.5 s
            // in gaps alone.
            if (round > 0) delay(BATCH_GAP_MS)

            // Snapshot a batch under lock, release before the network call.
            val batch = synchronized(lock) {
                val q = queueLocked()
                // The queue is persisted after takeBatch in case taking the batch changed its
                // stored state. The network call below runs outside the lock.
                val batch = q.takeBatch(MAX_BATCH_SIZE)
                persistLocked(q)
                batch
            }
            // An empty batch ends the round early with the normal interval.
            if (batch.isEmpty()) break

            // The key may be null, which the logs report as signed=false. It is fetched per batch,
            // so a key reset by onUnauthorized takes effect in a later round.
            val signingKey = popKeyStore.ensureKey(playerCode)
            val reports = batch.map { it.toReport() }
            val batchIds = batch.map { it.clientEventId }

            // PopDeliveryPolicy.classify chooses the outcome. Only Processed and Drop remove
            // entries, and only Unauthorized and Retry end the round with a backoff.
            when (val outcome = postRest(playerCode, reports, signingKey, batchIds)) {
                is PopRestOutcome.Processed -> {
                    consecutiveFailures = 0
                    // Confirmed entries leave the queue.
                    synchronized(lock) {
                        val q = queueLocked()
                        q.remove(outcome.doneIds)
                        persistLocked(q)
                    }
                    Log.i(TAG, "PoP REST: ${outcome.doneIds.size} entries confirmed, " +
                        "${outcome.retryIds.size} kept for retry (signed=${signingKey != null})")
                    // Any id marked for retry stops the round, so those entries are not
                    // immediately taken again in the next batch.
                    if (outcome.retryIds.isNotEmpty()) break // retry the remaining entries next round
                }
                PopRestOutcome.Unauthorized -> {
                    consecutiveFailures++
                    popKeyStore.onUnauthorized()
                    val backoff = PopDeliveryPolicy.backoffMs(consecutiveFailures)
                    Log.w(TAG, "PoP REST 401 (signed=${signingKey != null}) — kept ${batchIds.size} entries, retry in ${backoff / 1000}s")
                    return backoff
                }
                // Drop removes every id in the batch, regardless of per-entry status.
                PopRestOutcome.Drop -> {
                    consecutiveFailures = 0
                    synchronized(lock) {
                        val q = queueLocked()
                        q.remove(batchIds.toHashSet())
                        persistLocked(q)
                    }
                    Log.e(TAG, "PoP REST rejected the batch (400) — dropped ${batchIds.size} entries")
                }
                PopRestOutcome.Retry -> {
                    consecutiveFailures++
                    // REST failed — try the batch over MQTT, but the entries stay queued
                    // until REST confirms.
                    publishMqttFallback(playerCode, batch, signingKey)
                    val backoff = PopDeliveryPolicy.backoffMs(consecutiveFailures)
                    Log.w(TAG, "PoP REST unavailable — kept ${batchIds.size} entries, retry in ${backoff / 1000}s")
                    return backoff
                }
            }
        }
        return PUBLISH_INTERVAL_MS
    }

    /**
     * Runs a blocking Retrofit execute on the IO dispatcher. The body carries the current time in
     * seconds, and any thrown exception, such as a timeout, becomes Retry.
     */
    private fun postRest(
        playerCode: String,
        reports: List<ContentPlayReport>,
        signingKey: String?,
        batchIds: List<String>,
    ): PopRestOutcome {
        val body = PopEnvelope.restBody(playerCode, reports, signingKey, nowSeconds())
        return try {
            val response = Repository.apiService
                .reportContentProofOfPlay(body.toRequestBody(JSON))
                .execute()
            // The success body or the error body is read as a string once, so the same text serves
            // both the log and classify.
            val responseBody = (if (response.isSuccessful) response.body() else response.errorBody())
                ?.string()
            if (!response.isSuccessful) {
                Log.w(TAG, "PoP REST HTTP ${response.code()}: ${responseBody?.take(300)}")
            }
            PopDeliveryPolicy.classify(response.code(), responseBody, batchIds)
        } catch (e: Exception) {
            Log.w(TAG, "PoP REST error: ${e.message}")
            PopRestOutcome.Retry
        }
    }

    /**
     * MQTT fallback publish around a failed REST round. Success marks the published entries
     * as sent over MQTT; entries stay queued either way.
     */
    private fun publishMqttFallback(
        playerCode: String,
        batch: List<PendingContentPlay>,
        signingKey: String?,
    ) {
        // With no MQTT connection the fallback is skipped, and the entries simply wait for the
        // next REST round.
        if (!mqttClientHelper.isConnected) return
        val due = synchronized(lock) {
            // Only the entries the queue reports as due at this moment are published. The rest of
            // the batch is not sent over MQTT this time.
            queueLocked().dueForMqtt(batch, System.currentTimeMillis())
        }
        if (due.isEmpty()) return

        val message = PopEnvelope.mqttMessage(playerCode, due.map { it.toReport() }, signingKey, nowSeconds())
        // The ids are captured before the asynchronous publish, so the success callback marks
        // exactly the entries that were sent.
        val eventIds = due.map { it.clientEventId }.toHashSet()
        mqttClientHelper.publish(
            topic = playerCode,
            message = message,
            onSuccess = {
                scope.launch {
                    synchronized(lock) {
                        val q = queueLocked()
                        q.markMqttSent(eventIds, System.currentTimeMillis())
                        persistLocked(q)
                    }
                    Log.i(TAG, "PoP MQTT fallback published ${eventIds.size} entries (kept for REST)")
                }
            },
            onFailed = { Log.e(TAG, "PoP MQTT fallback publish failed; entries stay queued") },
            publishRetained = false,
        )
    }

    /**
     * Integer division truncates, so 12_345_678 ms becomes 12_345 s.
     */
    private fun nowSeconds(): Long = System.currentTimeMillis() / 1000

    // --- persistence ---

    /** Under [lock]. First touch loads the persisted queue and migrates legacy entries. */
    private fun queueLocked(): ContentPopQueue {
        // The first call builds the queue from persisted entries followed by migrated legacy ones.
        // The merged result reaches PREF_QUEUE on the next persistLocked.
        val existing = queue
        if (existing != null) return existing
        val loaded = ContentPopQueue(loadPersisted() + migrateLegacy())
        queue = loaded
        return loaded
    }

    private fun loadPersisted(): List<PendingContentPlay> {
        val raw = sharedPrefsHelper.getString(PREF_QUEUE)
        // A missing or blank preference yields an empty queue.
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            // A null parse result becomes an empty list, entries failing isUsable are dropped, and
            // a parse error discards the whole stored list.
            gson.fromJson(raw, Array<PendingContentPlay>::class.java)
                ?.filter { isUsable(it) }
                .orEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing pending reports", e)
            emptyList()
        }
    }

    private fun migrateLegacy(): List<PendingContentPlay> {
        val raw = sharedPrefsHelper.getString(PREF_LEGACY_REPORTS)
        if (raw.isNullOrBlank()) return emptyList()
        // The legacy key is blanked afterwards whether parsing succeeds or fails. Once that write
        // lands, later loads find nothing to migrate.
        val migrated = try {
            (gson.fromJson(raw, Array<LegacyReport>::class.java) ?: emptyArray()).mapNotNull { legacy ->
                if (legacy.contentId == null || legacy.clientEventId == null) return@mapNotNull null
                // An unparseable or missing played_at falls back to the current time for both
                // utcDay and startedAtMs.
                val playedAtMs = ContentPopQueue.parseIsoUtc(legacy.playedAt) ?: System.currentTimeMillis()
                // Missing values get defaults: a null status becomes completed, a null or
                // non-positive play count becomes 1 (so -3 becomes 1), and a null or negative
                // playback time becomes 0.
                PendingContentPlay(
                    contentId = legacy.contentId,
                    utcDay = ContentPopQueue.utcDay(playedAtMs),
                    status = legacy.status ?: "completed",
                    playbackReason = ContentPlayReport.normalizeReason(legacy.playbackReason),
                    playCount = (legacy.playCount ?: 1).coerceAtLeast(1),
                    playbackTime = (legacy.playbackTime ?: 0).coerceAtLeast(0),
                    lastPlayedAtMs = playedAtMs,
                    clientEventId = legacy.clientEventId,
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error migrating legacy pending reports", e)
            emptyList()
        }
        // Clear the legacy store once it has been read.
        sharedPrefsHelper.putString(PREF_LEGACY_REPORTS, "")
        if (migrated.isNotEmpty()) Log.i(TAG, "Migrated ${migrated.size} legacy PoP entries")
        return migrated
    }

    /** Under [lock]. */
    private fun persistLocked(q: ContentPopQueue) {
        // Each call serializes the full snapshot as a JSON array, so write cost grows with queue
        // length.
        sharedPrefsHelper.putString(PREF_QUEUE, gson.toJson(q.snapshot().toTypedArray()))
    }

    /**
     * Runs a block against the queue under lock and persists the queue before returning the
     * block's result.
     */
    private fun <T> withQueue(block: (ContentPopQueue) -> T): T =
        synchronized(lock) {
            val q = queueLocked()
            val result = block(q)
            persistLocked(q)
            result
        }
}
