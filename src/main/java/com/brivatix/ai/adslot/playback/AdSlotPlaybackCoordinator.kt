/*
 * Turns one zone media entry into a play or skip decision in a fixed order: the type check, then
 * whether the payload is present, then schedule and frequency through the injected evaluator, then
 * item selection. Only an Allowed result carries a rebuilt MediaItem holding the chosen item's
 * URL, content type and duration, plus the current daypart label. The class keeps no state of its
 * own, so each call depends only on the evaluator and its input.
 */
package com.brivatix.ai.adslot.playback

import android.util.Log
import com.brivatix.ai.adslot.schedule.AdSlotScheduleEvaluator
import com.brivatix.ai.adslot.schedule.DaypartResolver
import com.brivatix.ai.domain.model.common.MediaItem
import com.brivatix.ai.domain.model.common.Settings
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Maps one ad_slot directive + the current moment to a play/skip decision.
 *
 * Schedule/frequency evaluation is delegated to [AdSlotScheduleEvaluator]. This coordinator
 * only adds: the item media URL resolution and the daypart label.
 */
@Singleton
class AdSlotPlaybackCoordinator @Inject constructor(
    private val scheduleEvaluator: AdSlotScheduleEvaluator
) {

    /**
     * Prepare one ad_slot directive for playback.
     *
     * @param media the raw media inside a zone (media_type == "ad_slot" → branch).
     * @param zoneIndex zone position — carried into the internal ResolvedAdPlay.
     * @param layoutCampaignId id of the layout campaign the zone belongs to, when known.
     * @param zoneName display name; defaults to "Zone {zoneIndex}".
     */
    fun prepare(
        media: MediaItem,
        zoneIndex: Int,
        layoutCampaignId: String? = null,
        zoneName: String? = null
    ): AdSlotPlayDecision {
        // Any other media type returns before the payload is read, which leaves normal playlist
        // handling untouched.
        if (media.mediaType != "ad_slot") return AdSlotPlayDecision.NotAdSlot

        val adSlot = media.ad_slot
        if (adSlot == null) {
            Log.w(TAG, "ad_slot media missing ad_slot payload: ${media.id}")
            return AdSlotPlayDecision.Skipped(AdSlotSkipReason.MISSING_PAYLOAD)
        }

        // A non-null block reason stops playback: the exact string "frequency" maps to FREQUENCY,
        // and every other reason maps to OUT_OF_SCHEDULE.
        scheduleEvaluator.blockReason(adSlot)?.let { reason ->
            return AdSlotPlayDecision.Skipped(
                if (reason == "frequency") AdSlotSkipReason.FREQUENCY else AdSlotSkipReason.OUT_OF_SCHEDULE
            )
        }

        // Bind the item with the lowest sort_order; it must carry a media URL to be playable.
        val item = adSlot.items.orEmpty()
            .minByOrNull { it.sort_order }
            ?.takeIf { !it.mediaUrl.isNullOrBlank() }
        // Only the item with the lowest sort_order is tried. So items sorted 1 (no URL) and 2
        // (with URL) still yield NO_PLAYABLE_ITEM.
        if (item == null) {
            // No playable item resolved — the zone stays empty.
            Log.w(
                TAG,
                "slot ${adSlot.slot_timeline_id} has no playable item (items=${adSlot.items.orEmpty().size}, " +
                    "skip_reason from server: skip_playback=${adSlot.skip_playback}) — zone stays empty"
            )
            return AdSlotPlayDecision.Skipped(AdSlotSkipReason.NO_PLAYABLE_ITEM)
        }

        // Content type falls back from the directive's non-blank content_media_type to the item's
        // non-blank mediaType, then to "image/jpeg".
        val contentMediaType = media.content_media_type?.takeIf { it.isNotBlank() }
            ?: item.mediaType?.takeIf { it.isNotBlank() }
            ?: "image/jpeg"

        // Duration falls back from the item to the slot schedule to the media settings, then to
        // 10. An item with a null duration under a 15-second schedule plays for 15 seconds.
        val playDurationSeconds =
            item.duration_seconds ?: adSlot.schedule?.ad_duration_seconds ?: (media.settings?.duration ?: 10)

        // The takeIf above ensures mediaUrl is non-null here, so the !! below cannot throw.
        return AdSlotPlayDecision.Allowed(
            ResolvedAdPlay(
                originalMediaId = media.id,
                slot = adSlot,
                resolvedMedia = buildResolvedMedia(media, contentMediaType, item.mediaUrl!!, playDurationSeconds),
                zoneId = zoneIndex,
                zoneName = zoneName ?: "Zone $zoneIndex",
                layoutCampaignId = layoutCampaignId,
                daypart = DaypartResolver.currentDaypart(),
                durationSeconds = playDurationSeconds
            )
        )
    }

    /**
     * The rebuilt item has no ad_slot payload, so it carries only the
     * single resolved URL. An existing content_media_type, even a blank one, is kept over the
     * resolved type.
     */
    private fun buildResolvedMedia(media: MediaItem, contentMediaType: String, mediaUrl: String, durationSeconds: Int): MediaItem =
        MediaItem(
            settings = buildSettings(media, durationSeconds),
            schedule = media.schedule,
            mediaType = contentMediaType,
            mediaUrl = mediaUrl,
            id = safeMediaId(media),
            content_media_type = media.content_media_type ?: contentMediaType,
            ad_slot = null
        )

    /**
     * A null or blank id falls back to the literal "ad_slot".
     */
    private fun safeMediaId(media: MediaItem): String =
        try {
            media.id?.takeIf { it.isNotBlank() } ?: "ad_slot"
        } catch (e: Exception) {
            "ad_slot"
        }

    private fun buildSettings(media: MediaItem, durationSeconds: Int): Settings =
        Settings(
            duration = durationSeconds,
            transition = media.settings?.transition ?: "",
            ratio = media.settings?.ratio ?: "",
            volume = media.settings?.volume,
            loop = media.settings?.loop ?: false,
            other_media_default_volume = media.settings?.other_media_default_volume ?: 0,
            is_paused = media.settings?.is_paused ?: false,
            text = media.settings?.text,
            fontSize = media.settings?.fontSize,
            fontFamily = media.settings?.fontFamily,
            strokeWidth = media.settings?.strokeWidth,
            fill = media.settings?.fill,
            editing = media.settings?.editing,
            html = media.settings?.html,
            remoteSrc = media.settings?.remoteSrc,
            rotation = media.settings?.rotation
        )

    companion object {
        private const val TAG = "AdSlotPlaybackCoordinator"
    }
}
