package com.brivatix.ai.adslot.pop

/**
 * Persistence for queued proof-of-play requests.
 */
interface ProofOfPlayStore {
    /** Load the persisted queue. */
    fun load(): List<ProofOfPlayRequest>

    /** Persist the given queue. */
    fun save(requests: List<ProofOfPlayRequest>)
}
