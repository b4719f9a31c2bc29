/*
 * Groups a zone's playlist number, position, media list and campaign resolution; zoneId defaults
 * to -1, isNestedZone to false and parentPosition to null.
 */
package com.brivatix.ai.data.model

import com.brivatix.ai.domain.model.campaign.Resolution
import java.io.Serializable

data class Zone(
    var whichPlaylist: Int,
    var position: Position,
    val mediaList: List<Media>,
    var zoneId: Int = -1,
    var campaignResolution: Resolution,
    var isNestedZone: Boolean = false,
    var parentPosition: Position? = null
) : Serializable
