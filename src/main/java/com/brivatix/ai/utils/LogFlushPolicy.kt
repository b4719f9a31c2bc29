/*
 * Flushes never when disabled, always when unthrottled, and otherwise once the minimum interval
 * has passed.
 */
package com.brivatix.ai.utils

object LogFlushPolicy {
    fun shouldFlush(
        enabled: Boolean,
        throttleActive: Boolean,
        lastFlushElapsedMs: Long,
        minIntervalMs: Long
    ): Boolean {
        if (!enabled) return false
        if (!throttleActive) return true
        // Equal counts as passed: 5000 ms elapsed with a 5000 ms minimum flushes.
        return lastFlushElapsedMs >= minIntervalMs
    }
}
