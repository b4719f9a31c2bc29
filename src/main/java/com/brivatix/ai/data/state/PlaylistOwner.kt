/*
 * Builds and compares the player|screen identity string stored under PREF_PLAYLIST_OWNER, so a
 * recorded owner can be checked against the current player and screen. of joins the trimmed parts,
 * and playerIdFromDetails pulls the player id out of a details JSON payload. belongsElsewhere
 * splits both strings and reports a mismatch only when a part is present on both sides and
 * differs.
 */
package com.brivatix.ai.data.state

import org.json.JSONObject

/**
 * The playlist-ownership identity, encoded `<player-id>|<screen-uuid>`.
 * Absence of a recorded identity is "not recorded yet", never a mismatch.
 */
object PlaylistOwner {
    const val PREF_PLAYLIST_OWNER = "device.details.playlist.owner"

    // The identity is split at the first separator, so the player id must not contain it.
    private const val SEPARATOR = "|"

    /** Encodes the ownership identity for [playerId] hosted on screen [screenUuid]. */
    fun of(playerId: String?, screenUuid: String?): String =
        "${playerId.orEmpty().trim()}$SEPARATOR${screenUuid.orEmpty().trim()}"

    /**
     * Returns the `data.id` field of [details], or null when it is missing,
     * blank or the payload cannot be parsed.
     */
    fun playerIdFromDetails(details: String?): String? {
        if (details.isNullOrBlank()) return null
        try {
            val data = JSONObject(details).optJSONObject("data") ?: return null
            if (data.isNull("id")) return null
            // optString turns any id type into text, so a numeric id 42 comes back as "42".
            return data.optString("id").ifBlank { null }
        } catch (e: Exception) {
            // malformed payload: no identity to report
        }
        return null
    }

    /**
     * True when [recorded] encodes a different identity than [current]: a
     * different player (compared case-insensitively, both non-empty) or a
     * different screen (both non-empty). A missing [recorded] value never
     * counts as a mismatch.
     */
    fun belongsElsewhere(recorded: String?, current: String): Boolean {
        if (recorded.isNullOrEmpty()) return false
        // limit = 2 keeps later separators inside the screen part; a value without a separator,
        // such as p1, gives player p1 and an empty screen, so the screen check never fires.
        val (recordedPlayer, recordedScreen) = recorded.split(SEPARATOR, limit = 2)
            .let { it.getOrElse(0) { "" } to it.getOrElse(1) { "" } }
        val (currentPlayer, currentScreen) = current.split(SEPARATOR, limit = 2)
            .let { it.getOrElse(0) { "" } to it.getOrElse(1) { "" } }
        // Players compare case-insensitively but screens compare exactly: P1|s and p1|s match,
        // while p1|S and p1|s do not.
        if (recordedPlayer.isNotEmpty() && currentPlayer.isNotEmpty() &&
            !recordedPlayer.equals(currentPlayer, ignoreCase = true)
        ) {
            return true
        }
        return recordedScreen.isNotEmpty() && currentScreen.isNotEmpty() &&
            recordedScreen != currentScreen
    }
}
