/*
 * Turns the result of one HTTP proof-of-play round into a PopRestOutcome and computes the wait
 * between failed rounds. In classify, a missing code means retry. For 2xx and 400 it first tries
 * perEntry to split the sent ids using the body's results array. 401 and every other status map
 * straight to fixed outcomes. No state is kept between calls, so the caller owns the failure count
 * it passes to backoffMs.
 */
package com.brivatix.ai.data.pop

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.Locale

/**
 * The pure decisions behind proof-of-play delivery — how an HTTP answer maps to an action and
 * how consecutive failures back off. Results are the raw HTTP code and body.
 */
object PopDeliveryPolicy {
    /** Backoff ceiling for failed send rounds. */
    const val MAX_BACKOFF_MS = 15L * 60L * 1000L
    const val FIRST_BACKOFF_MS = 30L * 1000L

    /**
     * Delay before the next HTTP attempt after [consecutiveFailures] failed rounds (0 = none).
     * 30 s doubling to the 15-min ceiling.
     */
    fun backoffMs(consecutiveFailures: Int): Long {
        // A zero or negative count means nothing has failed yet, so the next attempt may go at
        // once.
        if (consecutiveFailures <= 0) return 0L
        val shift = (consecutiveFailures - 1).coerceAtMost(10) // cap the shift so it can't overflow
        // Worked values: 1 failure gives 30 000 ms, 5 give 30 000 shl 4 = 480 000 ms, and 6 give
        // 960 000 ms, which is clipped to 900 000.
        return (FIRST_BACKOFF_MS shl shift).coerceAtMost(MAX_BACKOFF_MS)
    }

    /** True for per-entry errors that retrying can never fix. */
    fun isPermanentError(error: String): Boolean {
        val e = error.lowercase(Locale.ROOT)
        return e.contains("content not found") || e.startsWith("content_id is required")
    }

    /**
     * Map one HTTP round to an action. [code] null means the transport itself failed.
     *
     * - 2xx → Processed: per-entry results when the body carries them (an entry with an error is
     *   counted as done when [isPermanentError], otherwise retried); without them the whole
     *   batch is done.
     * - 400 → Processed when the body carries per-entry feedback, else Drop.
     * - 401 → Unauthorized.
     * - anything else → Retry.
     */
    fun classify(code: Int?, body: String?, sentIds: List<String>): PopRestOutcome {
        if (code == null) return PopRestOutcome.Retry
        return when {
            code in 200..299 -> perEntry(body, sentIds)
                ?: PopRestOutcome.Processed(sentIds.toSet(), emptySet())

            code == 400 -> perEntry(body, sentIds) ?: PopRestOutcome.Drop
            code == 401 -> PopRestOutcome.Unauthorized
            else -> PopRestOutcome.Retry
        }
    }

    /** Null when [body] carries no parseable per-entry results array of matching length. */
    private fun perEntry(body: String?, sentIds: List<String>): PopRestOutcome.Processed? {
        val arr = try {
            Gson().fromJson(body, JsonObject::class.java)?.getAsJsonArray("results")
        } catch (_: Exception) {
            null
        } ?: return null
        // Results are paired with ids by position, so a count mismatch makes the pairing
        // meaningless and the caller falls back to whole-batch handling.
        if (arr.size() != sentIds.size) return null

        val done = HashSet<String>()
        val retry = HashSet<String>()
        sentIds.forEachIndexed { i, id ->
            val el = arr.get(i)
            val error = (el as? JsonObject)
                ?.get("error")
                ?.takeIf { !it.isJsonNull }
                ?.asString
            // An element that is not an object, or has no error or a JSON null error, counts as
            // done. So does an error such as "Content not found", while "timeout" goes to retry.
            if (error == null || isPermanentError(error)) done.add(id) else retry.add(id)
        }
        return PopRestOutcome.Processed(done, retry)
    }
}
