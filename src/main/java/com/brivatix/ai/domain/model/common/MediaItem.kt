/*
 * One media entry: type, URL and id, plus an optional schedule, settings, zones, ad slot and
 * canvas.
 */
package com.brivatix.ai.domain.model.common

import com.brivatix.ai.adslot.model.AdSlotPayload
import com.brivatix.ai.domain.model.campaign.CampaignZone
import com.brivatix.ai.domain.model.campaign.Resolution

import java.io.Serializable

/**
 * Only settings and mediaType are var; the other fields are fixed at construction.
 */
data class MediaItem(var settings: Settings? = null,
    val schedule: Schedule? = null,
var mediaType: String,
val mediaUrl: String,

val zones: List<CampaignZone>?= null,
val id: String,
val item_id: String? = null,
val content_media_type: String? = null,
val ad_slot: AdSlotPayload? = null,
val canvas: Resolution? = null) : Serializable
