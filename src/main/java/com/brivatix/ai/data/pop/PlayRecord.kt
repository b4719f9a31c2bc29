package com.brivatix.ai.data.pop

/**
 * A completed-playback row from the local proof-of-play stats — what played and for how long.
 * Campaign and zone are optional attribution and stay null when unknown.
 */
internal data class PlayRecord(
    val contentId: String,
    val playedAtMs: Long,
    val playbackSeconds: Int,
    val status: String,
    val playbackReason: String,
    val userTouched: Boolean = false,
    val campaignId: String? = null,
    val zoneId: Int? = null,
    val zoneName: String? = null,
)
