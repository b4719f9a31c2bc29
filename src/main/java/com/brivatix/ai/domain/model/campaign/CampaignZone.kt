/*
 * Holds one rectangular zone's integer position and size plus its media items, serializable with
 * value-based equality.
 */
package com.brivatix.ai.domain.model.campaign

import com.brivatix.ai.domain.model.common.MediaItem
import java.io.Serializable

data class CampaignZone(
    val id: Int,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val mediaItems: List<MediaItem>,
    val name: String? = null
) : Serializable
