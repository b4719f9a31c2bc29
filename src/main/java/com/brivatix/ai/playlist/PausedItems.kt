/*
 * Stateless checks on the paused flag in each item's settings, where an item with no settings or a
 * null flag counts as playing. For example, playingCount on three items that are all paused gives
 * 3, not 0.
 */
package com.brivatix.ai.playlist

import com.brivatix.ai.domain.model.common.MediaItem

object PausedItems {

    fun isPaused(item: MediaItem): Boolean = item.settings?.is_paused == true

    // An item is skipped only while paused items are being honoured.
    fun skip(item: MediaItem, isPausedMode: Boolean): Boolean =
        isPausedMode && isPaused(item)

    // True while at least one direct item is not paused.
    fun anyPlaying(mediaItems: List<MediaItem>): Boolean =
        mediaItems.any { !isPaused(it) }

    // Number of items that are not paused, or all items when every one is paused.
    fun playingCount(mediaItems: List<MediaItem>): Int =
        mediaItems.count { !isPaused(it) }.takeIf { it > 0 } ?: mediaItems.size
}
