package com.brivatix.ai.data.kiosk

/** Outcome of [KioskSwapPolicy.decide]. */
enum class KioskSwapDecision {
    /** Apply the swap now. */
    APPLY,

    /** Hold the swap for now. */
    WAIT,

    /** Ask the page to end its session. */
    REQUEST_END
}
