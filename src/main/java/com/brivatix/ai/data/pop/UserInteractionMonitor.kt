/*
 * Keeps one volatile timestamp of the latest interaction, written by onInteraction and compared by
 * interactedSince. It starts at 0, so before any call interactedSince(0) is true and any positive
 * moment gives false.
 */
package com.brivatix.ai.data.pop

/**
 * Records the time of the most recent on-screen interaction so the player can
 * tell whether the user interacted since a given moment.
 */
object UserInteractionMonitor {
    @Volatile
    private var lastInteractionAtMs: Long = 0

    /** True when the user interacted at or after [sinceMs]. */
    fun interactedSince(sinceMs: Long): Boolean = lastInteractionAtMs >= sinceMs

    /** Records an interaction at [lastInteractionAtMs], defaulting to now. */
    fun onInteraction(lastInteractionAtMs: Long = System.currentTimeMillis()) {
        this.lastInteractionAtMs = lastInteractionAtMs
    }
}
