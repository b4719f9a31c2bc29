/*
 * Playback control contract: only nextMedia must be implemented, and the stop hooks default to
 * no-ops.
 */
package com.brivatix.ai.playlist

interface IPlaylistController {
    fun nextMedia()
    fun stopCurrentItem(itemID : Long, isMediaPopup : Boolean, isCampaign: Boolean) {}
    fun stopCurrentCampaign() {}
}
