/*
 * Keeps a fixed 60-second window of at most 30 accepted events, plus a separate one-per-minute
 * limit on connect failures. Times are uptime milliseconds supplied by the caller, and accept is
 * synchronized for callers on any thread.
 */
package com.brivatix.ai.data.diagnostics

/** Allows at most 30 events per minute and one connect failure per minute. */
class ConnectivityRateLimit {
    private var windowStart = Long.MIN_VALUE
    private var count = 0
    private var lastFailure = Long.MIN_VALUE

    @Synchronized
    fun accept(kind: String, now: Long): Boolean {
        // The window also resets when time moves backwards, for example now 5,000 after a
        // windowStart of 70,000.
        if (windowStart == Long.MIN_VALUE || now - windowStart >= 60_000L || now < windowStart) {
            windowStart = now; count = 0
        }
        if (count >= 30) return false
        // A failure rejected here does not count against the 30, and a lastFailure later than now
        // is ignored.
        if (kind == "mqtt_connect_failed") {
            if (lastFailure != Long.MIN_VALUE && now >= lastFailure &&
                now - lastFailure < 60_000L) return false
            lastFailure = now
        }
        count++
        return true
    }
}
