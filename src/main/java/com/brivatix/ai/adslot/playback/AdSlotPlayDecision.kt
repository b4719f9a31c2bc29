package com.brivatix.ai.adslot.playback

/**
 * Outcome of evaluating one ad_slot directive for a zone.
 */
sealed class AdSlotPlayDecision {
    /**
     * Not an ad_slot directive — normal playlist handling applies, untouched.
     */
    data object NotAdSlot : AdSlotPlayDecision()

    /**
     * ad_slot directive yields no play; [reason] is one of [AdSlotSkipReason].
     */
    data class Skipped(val reason: String) : AdSlotPlayDecision()

    /**
     * ad_slot directive allowed — ready to play [play].
     */
    data class Allowed(val play: ResolvedAdPlay) : AdSlotPlayDecision()
}
