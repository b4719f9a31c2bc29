/*
 * Holds one media item's type, path and id, its zone and playlist numbers, and optional schedule
 * and settings that default to null; every property is mutable.
 */
package com.brivatix.ai.data.model

import com.brivatix.ai.domain.DefaultSettings
import com.brivatix.ai.domain.model.common.Schedule
import com.brivatix.ai.domain.model.common.Settings
import java.io.Serializable

data class Media(
    var type: String,
    var path: String,
    var id: String,
    var zoneId: Int,
    var whichPlaylist: Int,
    var schedule: Schedule? = null,
    var settings: Settings? = null,
    var defaultSettings: DefaultSettings? = null,
    var playbackName: String = ""
) : Serializable
