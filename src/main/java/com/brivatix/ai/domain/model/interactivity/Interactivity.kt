/*
 * Models an interactivity rule that Gson reads from snake_case JSON. It names the player or player
 * group it targets, and holds its control regions, key presses, triggers, restriction groups and
 * schedule. It also carries playback flags such as pause, propagate and play on top, plus the
 * reference resolution.
 */
package com.brivatix.ai.domain.model.interactivity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only id is non-null, with an empty-string default. Lists and nested objects default to null,
 * flags to false and resolution to zero. interactivityTimeout stays null when absent.
 */
data class Interactivity(
    val id: String = "",
    @SerializedName("player_id") val playerId: String? = null,
    val name: String? = null,
    @SerializedName("touch_region") val touchRegion: Boolean = false,
    val control: List<ControlRegion>? = null,
    val schedule: InteractivitySchedule? = null,
    @SerializedName("key_press") val keyPress: List<String>? = null,
    val pause: Boolean = false,
    val propagate: Boolean = false,
    @SerializedName("play_on_top") val playOnTop: Boolean = false,
    @SerializedName("resolution_width") val resolutionWidth: Int = 0,
    @SerializedName("resolution_height") val resolutionHeight: Int = 0,
    val triggers: List<Trigger>? = null,
    @SerializedName("restriction_groups") val restrictionGroups: List<RestrictionGroup>? = null,
    @SerializedName("on_demand") val onDemand: Boolean = false,
    @SerializedName("local_api") val localApi: List<String>? = null,
    @SerializedName("specific_time") val specificTime: List<String>? = null,
    @SerializedName("interactivity_timeout") val interactivityTimeout: Int? = null,
    @SerializedName("player_group_id") val playerGroupId: String? = null,
    @SerializedName("player_group_name") val playerGroupName: String? = null,
) : Serializable
