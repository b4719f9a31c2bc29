package com.brivatix.ai.domain.model.interactivity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Playback trigger definition for media objects.
 *
 * @property triggerType Type of trigger mechanism.
 * @property playingLoop Whether the trigger initiates looping playback.
 * @property namedRegion Optional region identifier for regional trigger zones.
 * @property repeat Number of times to repeat the trigger action.
 * @property duration Duration of trigger activation.
 * @property transition Type of transition effect to apply when trigger activates.
 * @property aspectRatio Aspect ratio string for the trigger scope.
 * @property volume Trigger volume level.
 * @property otherVolume Volume for other elements when trigger activates.
 * @property campaignId Associated campaign identifier.
 * @property playlistId Associated playlist identifier.
 * @property webAppInstanceId Web application instance identifier.
 * @property compositionId Associated composition identifier.
 * @property content Associated content entries.
 */
data class Trigger(
    @SerializedName("trigger_type") val triggerType: String? = null,
    @SerializedName("playing_loop") val playingLoop: Boolean = false,
    @SerializedName("named_region") val namedRegion: String? = null,
    val repeat: Int? = null,
    val duration: Int = 0,
    val transition: String? = null,
    @SerializedName("aspect_ratio") val aspectRatio: String? = null,
    val volume: Int = 0,
    @SerializedName("other_volume") val otherVolume: Int = 0,
    @SerializedName("campaign_id") val campaignId: String? = null,
    @SerializedName("playlist_id") val playlistId: String? = null,
    @SerializedName("web_app_instance_id") val webAppInstanceId: String? = null,
    @SerializedName("composition_id") val compositionId: String? = null,
    val content: List<Content>? = null
) : Serializable
