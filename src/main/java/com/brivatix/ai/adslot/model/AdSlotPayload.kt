/*
 * Describes one ad slot on a timeline: the zone and campaign it links, its flight window, and
 * playback settings.
 */
package com.brivatix.ai.adslot.model

import java.io.Serializable

/**
 * Only the three id fields are required; every other field defaults to null, and skip_playback
 * defaults to false.
 */
data class AdSlotPayload(
    val slot_timeline_id: String,
    val ad_zone_id: String,
    val ad_campaign_id: String,
    val ad_campaign_item_id: String? = null,
    val status: String? = null,
    val flight_status: String? = null,
    val start_date: String? = null,
    val end_date: String? = null,
    val start_time: String? = null,
    val end_time: String? = null,
    val skip_playback: Boolean = false,
    val schedule: AdSlotSchedule? = null,
    val frequency_cap: FrequencyCap? = null,
    val items: List<AdSlotItem>? = null
) : Serializable
