package com.brivatix.ai.data.state

import org.json.JSONObject

/**
 * The pure decisions behind holding a playlist update until its content
 * finishes downloading. Everything here is free of Android types.
 */
object HeldPlaylist {
    /** SharedPreferences key carrying the held playlist. */
    const val PREF_HELD_PLAYLIST = "PREF_HELD_PLAYLIST"

    /**
     * A playlist is held only when none is held yet and content is still
     * pending.
     */
    fun shouldHold(alreadyHeld: Boolean, pendingCount: Int): Boolean =
        !alreadyHeld && pendingCount > 0

    /**
     * Returns the content-state report body to send: empty when [redact] is
     * set, else [state] unchanged.
     */
    fun reportableContentState(state: JSONObject, redact: Boolean): JSONObject =
        if (redact) JSONObject() else state
}
