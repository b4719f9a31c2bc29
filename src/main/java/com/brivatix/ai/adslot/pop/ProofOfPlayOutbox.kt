/*
 * Keeps undelivered proof-of-play reports in a ProofOfPlayStore as one list that every operation
 * loads, changes and saves back whole under a single mutex. enqueue appends and trims to the cap,
 * drain feeds items in order to a caller-supplied send until one asks to retry, and classify turns
 * an HTTP status into that outcome.
 */
package com.brivatix.ai.adslot.pop

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reliability layer over [ProofOfPlayStore]: enqueue + the 2xx/retry/drop drain loop.
 *
 * Invariants:
 *  - Items are drained in FIFO order, and the drain stops at the first RETRY.
 *  - SENT and DROP both remove the item; RETRY keeps it (and everything behind it).
 *  - The list is bounded to [maxPending]; overflow evicts the OLDEST.
 *  - [enqueue], [drain] and [size] are serialized on one mutex so a concurrent enqueue can
 *    never be lost under a drain's whole-list save.
 */
class ProofOfPlayOutbox(
    private val store: ProofOfPlayStore,
    private val maxPending: Int = MAX_PENDING
) {
    private val lock = Mutex()

    /** Persist a play for later delivery. */
    suspend fun enqueue(item: ProofOfPlayRequest) = lock.withLock {
        val list = store.load().toMutableList()
        list.add(item)
        // With a cap of 5000 already full, the new item makes 5001 and takeLast keeps the newest
        // 5000, dropping the head.
        if (list.size > maxPending) {
            // Evict the oldest (head).
            store.save(list.takeLast(maxPending))
        } else {
            store.save(list)
        }
    }

    /**
     * Drain in FIFO order: [send] returns SENT (remove), DROP (remove), or RETRY (abort,
     * keep). Everything not successfully dispatched stays persisted for the next drain.
     * Returns the count still pending.
     */
    suspend fun drain(send: suspend (ProofOfPlayRequest) -> SendOutcome): Int = lock.withLock {
        val list = store.load()
        if (list.isEmpty()) return 0

        // Walk in FIFO order; stop at the first RETRY so later items retry after it.
        val settledCount = list.indexOfFirst { send(it) == SendOutcome.RETRY }
            .let { if (it == -1) list.size else it }

        // settledCount counts SENT and DROP alike: outcomes SENT, DROP, RETRY give 2, so the retried
        // item and everything behind it, never attempted, stay; -1 means nothing asked to retry
        // and all are removed. toList copies, since subList is only a view.
        val remaining = list.subList(settledCount, list.size).toList()
        store.save(remaining)
        return remaining.size
    }

    /** Current number of persisted reports. */
    suspend fun size(): Int = lock.withLock { store.load().size }

    companion object {
        const val MAX_PENDING = 5000

        /** Map a send's HTTP status code to a [SendOutcome] (null = no response). */
        fun classify(statusCode: Int?): SendOutcome = when (statusCode) {
            null -> SendOutcome.RETRY                          // no response at all
            in 200..299 -> SendOutcome.SENT
            // Only these six 4xx codes drop; other 4xx codes such as 401 or 429 fall through to
            // RETRY.
            400, 409, 404, 410, 422, 413 -> SendOutcome.DROP   // permanent rejection / payload too large / gone
            else -> SendOutcome.RETRY                          // any other status → transient
        }
    }
}
