/*
 * Turns a ResolvedAdPlay snapshot plus the caller's player code, status and completion percent
 * into a ProofOfPlayRequest. Missing ids become empty strings, the creative name comes from the
 * media URL, and the play time goes through one shared formatter pinned to UTC.
 */
package com.brivatix.ai.adslot.pop

import com.brivatix.ai.adslot.playback.ResolvedAdPlay
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Builds the wire [ProofOfPlayRequest] from a [ResolvedAdPlay] snapshot.
 *
 * The filename extraction strips query strings and falls back to "unknown"
 * if parsing yields nothing.
 */
object ProofOfPlayMapper {

    // ISO-8601 UTC formatting. Locale.US keeps the digits Latin.
    private val isoUtcFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        // Pinning UTC is what makes the literal Z in the pattern true; the default zone would
        // print local time with a Z suffix.
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /** Last path segment of the media URL, query removed. */
    fun extractCreativeName(url: String): String {
        val noQuery = url.substringBefore("?")
        val last = noQuery.substringAfterLast("/")
        return if (last.isBlank()) "unknown" else last
    }

    /** Epoch millis → `yyyy-MM-dd'T'HH:mm:ss.SSS'Z'` (UTC). */
    fun formatPlayedAt(playedAtMs: Long): String = synchronized(isoUtcFormat) { isoUtcFormat.format(playedAtMs) }

    /**
     * Build the report body.
     *
     * The slot item with the lowest sort_order supplies the item and content ids.
     * [failureReason] defaults to null; [durationSeconds] and [playedAtMs] default to
     * the play's snapshot values.
     */
    fun toRequest(
        play: ResolvedAdPlay,
        playerCode: String,
        status: String,
        completionPercent: Int,
        durationSeconds: Int = play.durationSeconds,
        failureReason: String? = null,
        playedAtMs: Long = play.startedAtMs
    ): ProofOfPlayRequest {
        // Null when items is null or empty, so the item id falls back to the slot's own id and the
        // content id becomes empty; on equal sort_order the first item wins.
        val firstItem = play.slot.items.orEmpty().minByOrNull { it.sort_order }
        val media = play.resolvedMedia
        return ProofOfPlayRequest(
            playerCode,
            play.slot.ad_campaign_id,
            play.layoutCampaignId ?: "",
            firstItem?.ad_campaign_item_id ?: play.slot.ad_campaign_item_id ?: "",
            firstItem?.content_id ?: "",
            play.slot.slot_timeline_id,
            play.slot.ad_zone_id,
            play.zoneId,
            play.zoneName,
            extractCreativeName(media.mediaUrl),
            media.mediaUrl,
            media.mediaType,
            status,
            durationSeconds,
            completionPercent,
            formatPlayedAt(playedAtMs),
            failureReason,
            play.clientEventId
        )
    }
}
