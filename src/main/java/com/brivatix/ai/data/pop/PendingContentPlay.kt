package com.brivatix.ai.data.pop

/**
 * One queued proof-of-play entry: the plays of one content item folded per
 * UTC day ([utcDay]), status and reason, with the exact epoch-ms of the
 * latest play ([lastPlayedAtMs]).
 *
 * [userTouched] is once-ever-wins per entry.
 *
 * [campaignId]/[zoneId]/[zoneName]: the latest non-null value of the folded
 * plays.
 */
data class PendingContentPlay(
    val contentId: String,
    val utcDay: String,
    val status: String,
    val playbackReason: String,
    val playCount: Int,
    val playbackTime: Int,
    val lastPlayedAtMs: Long,
    val clientEventId: String,
    val userTouched: Boolean = false,
    val campaignId: String? = null,
    val zoneId: Int? = null,
    val zoneName: String? = null,

    /**
     * Send state — not part of the report. Sealed entries fold no more
     * plays; the MQTT offer timestamps drive the resend backoff and retention.
     */
    val sealed: Boolean = false,
    val firstMqttAtMs: Long? = null,
    val lastMqttAtMs: Long? = null
) {
    /** The report form, with `lastPlayedAt` as ISO-8601 UTC with ms. */
    fun toReport(): ContentPlayReport = ContentPlayReport(
        contentId = contentId,
        playCount = playCount,
        playedAt = ContentPopQueue.isoUtc(lastPlayedAtMs),
        playbackTime = playbackTime,
        status = status,
        playbackReason = playbackReason,
        clientEventId = clientEventId,
        userTouched = if (userTouched) true else null,
        campaignId = campaignId,
        zoneId = zoneId,
        zoneName = zoneName)
}
