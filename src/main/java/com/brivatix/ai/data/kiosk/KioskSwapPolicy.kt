/*
 * Decides whether a pending swap applies now, waits, or asks the page to end its session.
 */
package com.brivatix.ai.data.kiosk

/**
 * Decides whether a pending screen swap may be applied while the page is in a session.
 */
object KioskSwapPolicy {

    /** Time after a posted change at which a swap during SESSION is applied. */
    const val FORCE_AFTER_MS = 60_000L

    /** Time in SESSION without a posted change after which an end request is made. */
    const val MAX_WAIT_MS = 15 * 60_000L

    /**
     * @param lastChangePostedAtMs time of the latest posted change, or null if none.
     */
    fun decide(
        state: KioskPageState,
        sessionSinceMs: Long,
        nowMs: Long,
        lastChangePostedAtMs: Long?,
    ): KioskSwapDecision {
        // Outside SESSION the swap is never held.
        if (state != KioskPageState.SESSION) return KioskSwapDecision.APPLY
        if (lastChangePostedAtMs != null) {
            // Once a change is posted, only its age counts. Posted at 0, now 59_999 gives WAIT and
            // 60_000 gives APPLY, so no end request is made.
            return if (nowMs - lastChangePostedAtMs >= FORCE_AFTER_MS) KioskSwapDecision.APPLY else KioskSwapDecision.WAIT
        }
        if (nowMs - sessionSinceMs >= MAX_WAIT_MS) return KioskSwapDecision.REQUEST_END
        return KioskSwapDecision.WAIT
    }
}
