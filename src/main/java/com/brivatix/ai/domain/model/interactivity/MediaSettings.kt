/*
 * Playback settings attached to a media item: duration, transition and looping.
 */
package com.brivatix.ai.domain.model.interactivity

data class MediaSettings(
    val duration: String,
    val transition: String,
    val loop: Boolean
)
