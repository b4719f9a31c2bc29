/*
 * Keeps accepted timestamps oldest first, and tryAcquire evicts those windowMs or more old, then
 * admits only while fewer than limit remain.
 */
package com.brivatix.ai.data.appsdk

/** Allows at most [limit] acquisitions within any [windowMs] span. */
class SlidingWindowLimiter(
    private val limit: Int,
    private val windowMs: Long,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    private val accepted = ArrayDeque<Long>()

    fun tryAcquire(): Boolean {
        val now = clock()
        // With limit 2 and window 1000, calls at 0 and 500 pass, 900 fails, and 1000 passes
        // because 0 is evicted.
        while (accepted.isNotEmpty() && now - accepted.first() >= windowMs) accepted.removeFirst()
        if (accepted.size >= limit) return false
        accepted.addLast(now)
        return true
    }
}
