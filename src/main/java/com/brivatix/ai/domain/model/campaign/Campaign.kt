/*
 * Describes one campaign as a serializable value: its layout size, schedule, settings, zones,
 * pause flag and optional tags.
 */
package com.brivatix.ai.domain.model.campaign

import java.io.Serializable

data class Campaign(
    val playback_type: String,
    val campaign_id: String,
    val campaign_name: String,
    val resolution: Resolution,
    val campaign_schedule: CampaignSchedule,
    val campaign_settings: CampaignSettings,
    val zones: List<CampaignZone>,
    val is_paused: Boolean,
    val player_tags: List<String>? = null,
    val campaign_tags: List<String>? = null,
    val play_mode: String? = null,
    val canvas: Resolution? = null
) : Serializable {
    /**
     * A null play_mode gives false, and "on_demand" in any letter case gives true.
     */
    fun isOnDemand(): Boolean = play_mode.equals("on_demand", ignoreCase = true)
}
