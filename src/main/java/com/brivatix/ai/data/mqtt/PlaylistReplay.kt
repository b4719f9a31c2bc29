/*
 * Detects a repeated playlist by comparing, as strings, the "playerCampaigns" arrays in the
 * previous raw message's "data" and in the new data, then decides whether to skip it.
 */
package com.brivatix.ai.data.mqtt

import org.json.JSONObject

object PlaylistReplay {
    fun samePlaylist(previous: String?, data: JSONObject): Boolean {
        if (previous.isNullOrEmpty()) return false
        return try {
            val prev = JSONObject(previous).optJSONObject("data") ?: return false
            val prevList = prev.optJSONArray("playerCampaigns")
            val nextList = data.optJSONArray("playerCampaigns")
            // Both arrays being absent counts as the same, while an empty or unparsable previous
            // message, or one without "data", counts as different.
            prevList?.toString() == nextList?.toString()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Short-circuiting means screenComplete is called only when the content is the same and
     * nothing is publishing or pending.
     */
    fun skipUnchanged(isPublishing: Boolean, hasPendingPlaylist: Boolean, sameContent: Boolean, screenComplete: () -> Boolean): Boolean = sameContent && (isPublishing || hasPendingPlaylist || screenComplete())

    /**
     * True exactly in the case where skipUnchanged's result depends on screenComplete.
     */
    fun dropsHeld(isPublishing: Boolean, hasPendingPlaylist: Boolean, sameContent: Boolean): Boolean = sameContent && !isPublishing && !hasPendingPlaylist
}
