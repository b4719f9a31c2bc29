/*
 * Records each finished ad play in a local play counter and reports it to the API as a
 * proof-of-play request, delivered through a persistent outbox. A record call builds a request,
 * then a coroutine enqueues it into ProofOfPlayOutbox and drains the queue through send. The
 * outbox store keeps the pending list as a JSON array in private SharedPreferences. Each HTTP
 * result is classified as sent, drop or retry; when a drain leaves entries or throws, one delayed
 * retry is scheduled with a backoff that grows with consecutive failed passes.
 */
package com.brivatix.ai.adslot.pop

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.brivatix.ai.adslot.playback.ResolvedAdPlay
import com.brivatix.ai.adslot.schedule.AdSlotPlayCounterStore
import com.brivatix.ai.data.pop.PopDeliveryPolicy
import com.brivatix.ai.data.repository.Repository
import com.brivatix.ai.data.repository.SharedPrefsHelper
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Singleton
class ProofOfPlayRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val playCounterStore: AdSlotPlayCounterStore,
    private val sharedPrefsHelper: SharedPrefsHelper
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later submits and
     * retries still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val outbox = ProofOfPlayOutbox(object : ProofOfPlayStore {
        override fun load(): List<ProofOfPlayRequest> = readPending()

        // commit() writes before returning, so a queued request is already stored before the drain
        // that follows starts sending.
        override fun save(requests: List<ProofOfPlayRequest>) {
            prefs.edit()
                .putString(PENDING_KEY, gson.toJson(requests.toTypedArray()))
                .commit()
        }
    })
    /**
     * At most one delayed retry waits at a time; scheduleRetry leaves an active job alone.
     */
    private var retryJob: Job? = null

    // Consecutive drain passes that still failed; drives the retry backoff.
    @Volatile
    private var consecutiveFailures = 0

    init {
        // Draining on construction resends requests that are still stored in preferences from an
        // earlier run.
        flushPending()
    }

    /**
     * Counts the play at its full duration and reports it at 100 percent progress.
     */
    fun recordCompletedPlay(play: ResolvedAdPlay) {
        playCounterStore.recordPlay(
            slotId = play.slot.slot_timeline_id,
            daypart = play.daypart,
            consumedSeconds = play.durationSeconds,
            nowMillis = play.startedAtMs
        )
        submit(
            buildRequest(
                play = play,
                status = "completed",
                progressPercent = 100,
                durationSeconds = play.durationSeconds
            )
        )
    }

    fun recordPartialPlay(play: ResolvedAdPlay, elapsedMs: Long) {
        // coerceAtLeast(1) keeps the divisor nonzero. For example, a 30 second ad stopped at
        // 12_500 ms gives durationMs 30_000, progress 41 and actualSeconds 12.
        val durationMs = (play.durationSeconds.coerceAtLeast(1) * 1000L)
        // The clamp keeps a partial play between the failed and completed values: 200 ms elapsed
        // gives 0, raised to 1, and an overrun gives 100 or more, lowered to 99.
        val progress = ((elapsedMs * 100L) / durationMs).toInt().coerceIn(1, 99)
        val actualSeconds = (elapsedMs / 1000L).toInt()
        // The counter store gets the truncated seconds, which can be 0, while the request is
        // raised to at least 1.
        playCounterStore.recordPlay(
            slotId = play.slot.slot_timeline_id,
            daypart = play.daypart,
            consumedSeconds = actualSeconds,
            nowMillis = play.startedAtMs
        )
        submit(
            buildRequest(
                play = play,
                status = "partial",
                progressPercent = progress,
                durationSeconds = actualSeconds.coerceAtLeast(1)
            )
        )
    }

    /** Reports a failed play; it is not counted in the play counter store. */
    fun recordFailedPlay(play: ResolvedAdPlay, errorMessage: String, durationSeconds: Int = play.durationSeconds) {
        submit(
            buildRequest(
                play = play,
                status = "failed",
                progressPercent = 0,
                durationSeconds = durationSeconds,
                errorMessage = errorMessage
            )
        )
    }

    private fun submit(request: ProofOfPlayRequest?) {
        // A null request means buildRequest lacked a player code or campaign id, so nothing is
        // queued. Any play counter update has already been made.
        if (request == null) return
        // Queue in the outbox first, then drain.
        scope.launch {
            // The request is enqueued before the drain in the same coroutine, so this drain
            // includes it.
            outbox.enqueue(request)
            drainNow()
        }
    }

    fun flushPending() {
        scope.launch { drainNow() }
    }

    fun getPendingRequests(): List<ProofOfPlayRequest> = readPending()

    private suspend fun drainNow() {
        val remaining = try {
            outbox.drain { send(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Proof of play queue error: ${e.message}", e)
            -1
        }
        // Only a drain that leaves nothing pending resets the backoff.
        synchronized(this) {
            if (remaining == 0) {
                consecutiveFailures = 0
            } else {
                // Records are still pending or the drain failed: back off further.
                consecutiveFailures++
                scheduleRetry()
            }
        }
    }

    private fun scheduleRetry() {
        if (retryJob?.isActive == true) return
        val delayMs = PopDeliveryPolicy.backoffMs(consecutiveFailures)
        retryJob = scope.launch {
            delay(delayMs)
            synchronized(this@ProofOfPlayRepository) { retryJob = null }
            drainNow()
        }
    }

    private fun send(request: ProofOfPlayRequest): SendOutcome {
        return try {
            // execute() blocks, which is acceptable here because send only runs inside coroutines
            // on Dispatchers.Default.
            val response = Repository.apiService.reportAdCampaignProofOfPlay(request).execute()
            val outcome = ProofOfPlayOutbox.classify(response.code())
            when (outcome) {
                SendOutcome.SENT -> Log.i(TAG, "Proof of play sent: slot=${request.slot_timeline_id} status=${request.status}")
                SendOutcome.DROP -> Log.w(TAG, "Proof of play refused for good (HTTP ${response.code()}), dropped: ad=${request.ad_campaign_id} slot=${request.slot_timeline_id}")
                SendOutcome.RETRY -> Log.e(TAG, "Proof of play failed: HTTP ${response.code()} ${response.message()} — kept for retry")
            }
            // Both bodies are closed so the connection is released whatever the outcome.
            response.body()?.close()
            response.errorBody()?.close()
            outcome
        } catch (e: Exception) {
            // Network or parsing exceptions map to RETRY, so the request stays queued.
            Log.e(TAG, "Proof of play error: ${e.message} — kept for retry")
            SendOutcome.RETRY
        }
    }

    private fun readPending(): List<ProofOfPlayRequest> {
        // A missing key yields an empty list, and unreadable JSON is logged and also treated as
        // empty.
        val raw = prefs.getString(PENDING_KEY, null) ?: return emptyList()
        return try {
            gson.fromJson(raw, Array<ProofOfPlayRequest>::class.java)?.toList() ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read pending proof-of-play", e)
            emptyList()
        }
    }

    private fun buildRequest(
        play: ResolvedAdPlay,
        status: String,
        progressPercent: Int,
        durationSeconds: Int = play.durationSeconds,
        errorMessage: String? = null
    ): ProofOfPlayRequest? {
        // A blank stored code counts as missing.
        val playerCode = sharedPrefsHelper.getString("device.details.code")
            .takeIf { !it.isNullOrBlank() }
        if (playerCode == null) {
            Log.w(TAG, "Cannot build proof-of-play: player_code missing")
            return null
        }

        val campaignId = play.layoutCampaignId
        if (campaignId.isNullOrBlank()) {
            Log.w(TAG, "Cannot build proof-of-play: campaign_id missing")
            return null
        }

        return ProofOfPlayMapper.toRequest(
            play = play,
            playerCode = playerCode,
            status = status,
            completionPercent = progressPercent,
            durationSeconds = durationSeconds,
            failureReason = errorMessage
        )
    }

    companion object {
        const val STATUS_COMPLETED = "completed"
        const val STATUS_FAILED = "failed"
        const val STATUS_PARTIAL = "partial"
        private const val TAG = "ProofOfPlayRepository"
        private const val PREFS_NAME = "adslot.proof.of.play"
        private const val PENDING_KEY = "pending_requests"
    }

}
