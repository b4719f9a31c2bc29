/*
 * Data holder for a single media entry and its playback settings.
 */
package com.brivatix.ai.domain.model.interactivity

data class MediaItem(
    val id: String,
    val mediaType: String,
    val mediaUrl: String?,
    val settings: MediaSettings
)
