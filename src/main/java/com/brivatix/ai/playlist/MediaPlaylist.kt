/*
 * Holds one ordered list of media items and cycles through it without end. initMediaPlaylist
 * replaces the items and rewinds the pointer, then each getNextMedia call advances it one step.
 */
package com.brivatix.ai.playlist

import com.brivatix.ai.domain.model.common.MediaItem

class MediaPlaylist {
    private var mediaPointer = -1
    private val TAG = MediaPlaylist::class.java.simpleName
    private val mediaPlaylist = mutableListOf<MediaItem>()

    /*--------------------------------------------------------------------------------------*/
    // Private function
    /*--------------------------------------------------------------------------------------*/

    private fun nextMediaPointer() : Int = (mediaPointer + 1) % mediaPlaylist.size

    /*--------------------------------------------------------------------------------------*/
    // Public function
    /*--------------------------------------------------------------------------------------*/
    fun currentIndex() = mediaPointer
    fun getMediaItemSize() = mediaPlaylist.size

    /**
     * Requires a non-empty list, since a size of zero makes the modulo throw; with 4 items the
     * pointer runs -1, 0, 1, 2, 3, 0.
     */
    fun getNextMedia() : MediaItem {
        mediaPointer = nextMediaPointer()
        return mediaPlaylist[mediaPointer]
    }

    fun initMediaPlaylist(mediaItems : List<MediaItem>) {
        mediaPlaylist.clear()
        mediaPlaylist.addAll(mediaItems)
        mediaPointer = -1
    }
}
