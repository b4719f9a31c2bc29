/*
 * Describes a media item and the campaign zones it is tied to.
 */
package com.brivatix.ai.domain.model.interactivity

import com.brivatix.ai.domain.model.campaign.CampaignZone
import java.io.Serializable

/**
 * Every field is nullable and defaults to null.
 */
data class Content(
    val id: String? = null,
    val name: String? = null,
    val mediaType: String? = null,
    val mediaUrl: String? = null,
    val zones: List<CampaignZone>? = null
) : Serializable
