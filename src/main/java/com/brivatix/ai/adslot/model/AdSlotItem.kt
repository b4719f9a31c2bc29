/*
 * Describes one ad slot item; sort_order defaults to 0, every other field defaults to null, and
 * instances support Java serialization.
 */
package com.brivatix.ai.adslot.model

import java.io.Serializable

data class AdSlotItem(
    val ad_campaign_item_id: String? = null,
    val sort_order: Int = 0,
    val duration_seconds: Int? = null,
    val item_kind: String? = null,
    val content_id: String? = null,
    val mediaType: String? = null,
    val mediaUrl: String? = null
) : Serializable
