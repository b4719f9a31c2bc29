/*
 * Holds the reason strings placed in Skipped decisions. The coordinator maps a frequency block to
 * FREQUENCY and any other schedule block to OUT_OF_SCHEDULE.
 */
package com.brivatix.ai.adslot.playback

/**
 * Stable skip-reason strings used when an ad_slot directive yields no play.
 */
object AdSlotSkipReason {
    const val MISSING_PAYLOAD = "missing_ad_slot_payload"
    const val OUT_OF_SCHEDULE = "out_of_schedule"
    const val FREQUENCY = "frequency_wait"
    /** Schedule allowed the slot but no playable item resolved (no items, or the first item has no mediaUrl). */
    const val NO_PLAYABLE_ITEM = "no_playable_item"
}
