/*
 * Converts an interactivity trigger into a Campaign that the regular zone playback can render, and
 * can graft one campaign's media into a named zone of another. toCampaign flattens the zones of
 * every content container, rewrites item media types and fills in trigger audio on those same item
 * objects. It then computes the display time and authoring resolution before it builds the
 * Campaign. The normalising steps change the trigger's own items in place, so a second toCampaign
 * call on the same trigger sees types and volumes that were already rewritten.
 */
package com.brivatix.ai.data.interactivity

import android.util.Log
import com.brivatix.ai.FragmentFactory
import com.brivatix.ai.domain.model.campaign.Campaign
import com.brivatix.ai.domain.model.campaign.CampaignSchedule
import com.brivatix.ai.domain.model.campaign.CampaignSettings
import com.brivatix.ai.domain.model.campaign.CampaignZone
import com.brivatix.ai.domain.model.campaign.Resolution
import com.brivatix.ai.domain.model.interactivity.Interactivity
import com.brivatix.ai.domain.model.interactivity.Trigger

/**
 * Maps an interactive trigger's content onto the normal [Campaign] shape so the existing zone
 * playback machinery renders it.
 *
 * The zones of all the trigger's content containers are flattened into one campaign.
 */
object InteractivityCampaignMapper {

    /**
     * Passed as the first Campaign argument of every campaign built in toCampaign.
     */
    const val PLAYBACK_TYPE = "create_interactivity"

    /** Upper bound for a trigger's repeat count. */
    const val MAX_REPEAT = 100

    private const val TAG = "InteractivityMapper"

    /** Used when an interactivity declares no positive resolution. */
    private const val DEFAULT_WIDTH = 1920
    private const val DEFAULT_HEIGHT = 1080

    /** Used when neither the content nor the trigger declares a duration. */
    private const val FALLBACK_DURATION_SECONDS = 10

    /**
     * Builds the interactive trigger's [Campaign], or null if it has nothing renderable.
     */
    fun toCampaign(
        interactivity: Interactivity,
        trigger: Trigger
    ): Campaign? {
        // Null content or null zone lists count as empty, so a trigger whose containers carry no
        // zones ends in the null return below.
        val containers = trigger.content ?: emptyList()
        val zones = containers.flatMap { it.zones ?: emptyList() }
        if (zones.isEmpty()) {
            Log.w(TAG, "'${interactivity.name}' trigger has no renderable zones")
            return null
        }

        // Both calls change the listed items themselves; zones is not copied, so the returned
        // Campaign and the trigger share these objects.
        normalizeMediaTypes(zones)
        applyTriggerAudio(zones, trigger)

        val durationSeconds = displayDurationSeconds(zones, trigger)

        Log.i(
            TAG,
            "'${interactivity.name}' -> ${zones.size} zone(s), ${durationSeconds}s"
        )

        // The duration goes into CampaignSettings as a string and is already multiplied by the
        // repeat count.
        return Campaign(
            PLAYBACK_TYPE,
            interactivity.id,
            interactivity.name ?: "",
            authoringResolution(interactivity, zones),
            CampaignSchedule(true, null),
            CampaignSettings(
                trigger.transition ?: "",
                durationSeconds.toString(),
                trigger.playingLoop
            ),
            zones,
            false
        )
    }

    /**
     * How long the trigger's content stays on screen: the longest zone's summed media duration,
     * else the trigger's own duration, else [FALLBACK_DURATION_SECONDS] — multiplied by the
     * trigger's repeat count, clamped to 1..[MAX_REPEAT].
     */
    fun displayDurationSeconds(zones: List<CampaignZone>, trigger: Trigger): Int {
        // Each zone sums its items' durations, with a missing setting or duration counting as 0,
        // and the longest zone wins: zones of 5+10 and 20 seconds give 20.
        val slotSeconds = zones.maxOfOrNull { zone ->
            zone.mediaItems.sumOf { it.settings?.duration ?: 0 }
        } ?: 0

        // A zero sum falls back to the trigger's duration if it is positive, and otherwise to 10
        // seconds.
        val seconds = slotSeconds.takeIf { it > 0 }
            ?: if (trigger.duration > 0) trigger.duration else FALLBACK_DURATION_SECONDS

        // With 20 seconds and a repeat of 3, the result is 60.
        return seconds * trigger.repeat.clamped()
    }

    /**
     * A null repeat means 1; 0 and negative values become 1, and 250 becomes 100.
     */
    private fun Int?.clamped(): Int = (this ?: 1).coerceIn(1, MAX_REPEAT)

    /**
     * Places all media of [content] into the zone of [host] named by [nestedLabel] (matched by
     * display name ignoring case, then by id), keeping the host's layout and resolution.
     *
     * @return the combined campaign, or null when [nestedLabel] is blank, names no zone of
     *         [host], or [content] has no media.
     */
    fun intoRegion(
        host: Campaign,
        content: Campaign,
        nestedLabel: String?
    ): Campaign? {
        val label = nestedLabel?.trim().orEmpty()
        if (label.isEmpty()) return null

        // Names are trimmed and compared ignoring case; the label is compared with the zone id as
        // text only when no name matches.
        val target = host.zones.firstOrNull { it.name?.trim().equals(label, ignoreCase = true) }
            ?: host.zones.firstOrNull { it.id.toString() == label }
            ?: return null

        // Media from all of content's zones are merged, in zone order, into one list.
        val placed = content.zones.flatMap { it.mediaItems }
        if (placed.isEmpty()) return null

        // The copy keeps content's own type, id and settings but takes the host's resolution and
        // zones. The === check means only the matched zone object gets the media, even when
        // another zone is equal to it.
        return content.copy(
            resolution = host.resolution,
            zones = host.zones.map { zone -> if (zone === target) zone.copy(mediaItems = placed) else zone }
        )
    }

    /**
     * The authoring canvas of the screening: the declared resolution, capped by the area the
     * zones actually span when that footprint is smaller.
     */
    private fun authoringResolution(
        interactivity: Interactivity,
        zones: List<CampaignZone>
    ): Resolution {
        val width = interactivity.resolutionWidth.takeIf { it > 0 } ?: DEFAULT_WIDTH
        val height = interactivity.resolutionHeight.takeIf { it > 0 } ?: DEFAULT_HEIGHT
        // The footprint is the furthest right and bottom edge that any zone reaches.
        val footprintWidth = zones.maxOfOrNull { it.x + it.width } ?: 0
        val footprintHeight = zones.maxOfOrNull { it.y + it.height } ?: 0

        // Without a positive footprint the declaration stands.
        if (footprintWidth <= 0 || footprintHeight <= 0) return Resolution(width, height)

        // Example: a declared 1920x1080 with zones reaching 1280x720 gives 1280x720, while zones
        // reaching 2000x720 give 1920x720, because the footprint can only shrink the canvas.
        val cappedWidth = minOf(width, footprintWidth)
        val cappedHeight = minOf(height, footprintHeight)
        // Logged only when at least one dimension actually shrank.
        if (cappedWidth != width || cappedHeight != height) {
            Log.i(
                TAG,
                "'${interactivity.name}' declares ${width}x$height but its zones only span " +
                        "${footprintWidth}x$footprintHeight \u2014 scaling against " +
                        "${cappedWidth}x$cappedHeight"
            )
        }
        return Resolution(cappedWidth, cappedHeight)
    }

    /**
     * Fills in each item's volume and `other_media_default_volume` from the trigger where the
     * item declares no positive value of its own.
     */
    private fun applyTriggerAudio(
        zones: List<CampaignZone>,
        trigger: Trigger
    ) {
        // When neither trigger value is positive there is nothing to fill in, so every item stays
        // as it is.
        if (trigger.otherVolume <= 0 && trigger.volume <= 0) return

        // Items without settings are skipped. If the trigger's value for a field is 0, an item
        // without its own positive value receives that 0.
        zones.forEach { zone ->
            zone.mediaItems.forEach { item ->
                val settings = item.settings ?: return@forEach
                // The item's own positive values win; the trigger fills in the rest.
                item.settings = settings.copy(
                    volume = settings.volume?.takeIf { it > 0 } ?: trigger.volume,
                    other_media_default_volume = settings.other_media_default_volume.takeIf { it > 0 }
                        ?: trigger.otherVolume
                )
            }
        }
    }

    /**
     * Re-derives the media type from the URL for every item typed `"content"`, including items
     * in nested zones.
     */
    private fun normalizeMediaTypes(zones: List<CampaignZone>) {
        zones.forEach { zone ->
            zone.mediaItems.forEach { item ->
                if (item.mediaType == "content") {
                    // The new type is whatever FragmentFactory.getMediaTypeFromUrl returns for the
                    // item's URL.
                    item.mediaType = FragmentFactory.getMediaTypeFromUrl(item.mediaUrl)
                }

                // Recursion reaches items in nested zones at any depth; an empty or null nested
                // list ends it.
                item.zones?.takeIf { it.isNotEmpty() }?.let { normalizeMediaTypes(it) }
            }
        }
    }

}
