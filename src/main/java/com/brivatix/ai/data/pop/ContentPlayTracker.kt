/*
 * Records the wall-clock start time of one play when constructed. Its derived properties compute
 * elapsed time, duration, ISO start time and touch state on each read, so their values move with
 * time.
 */
package com.brivatix.ai.data.pop

import com.brivatix.ai.domain.model.common.MediaItem

/** Tracks one item's playback start for proof-of-play reporting. */
class ContentPlayTracker(
    val mediaItem: MediaItem,
    val playbackReason: String = ContentPlayReport.REASON_SCHEDULED,
    val campaignId: String? = null,
    val zoneId: Int? = null,
    val zoneName: String? = null,
) {
    val startTimeMs: Long = System.currentTimeMillis()
    var partial: Boolean = false

    /**
     * Falls back to elapsed seconds when settings or duration is null.
     */
    val configuredDurationSeconds: Int
        get() = mediaItem.settings?.duration ?: elapsedSeconds

    /**
     * Integer division truncates, so 2500 ms gives 2; clamped to zero if the clock moves backward.
     */
    val elapsedSeconds: Int
        get() = ((System.currentTimeMillis() - startTimeMs) / 1000).toInt().coerceAtLeast(0)

    val playedAtIso: String
        get() = ContentPopQueue.isoUtc(startTimeMs)

    /** True if the user interacted after this item began playing. */
    fun wasTouched(): Boolean = UserInteractionMonitor.interactedSince(startTimeMs)
}
