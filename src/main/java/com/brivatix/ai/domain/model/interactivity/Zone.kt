/*
 * Screen rectangle holding media items of the common-package MediaItem type.
 */
package com.brivatix.ai.domain.model.interactivity

data class Zone(
    val id: Int,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val mediaItems: List<com.brivatix.ai.domain.model.common.MediaItem>
)
