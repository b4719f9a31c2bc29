/*
 * Maps a kiosk page's document title to a lifecycle state, falling back to NONE whenever the title
 * lacks the prefix or carries an unrecognised token.
 */
package com.brivatix.ai.data.kiosk

import java.util.Locale

/**
 * The page state a kiosk page reports through its `sxk:`-prefixed document title.
 *
 *  - LOADING / READY / SESSION / IDLE / ERROR : the reported token
 *  - NONE                                     : no `sxk:` prefix, or an unknown token
 */
enum class KioskPageState {
    NONE, LOADING, READY, SESSION, IDLE, ERROR;

    /**
     * The prefix check is case-sensitive but the token is not, so "sxk: Ready " gives READY while
     * "SXK:ready" gives NONE.
     */
    companion object {
        /** Token (trimmed, case-insensitive) → state; unknown token → NONE. */
        fun of(state: String?): KioskPageState = when (state?.trim()?.lowercase()) {
            "loading" -> LOADING; "ready" -> READY; "session" -> SESSION
            "idle" -> IDLE; "error" -> ERROR
            else -> NONE
        }
        /** Parse a document title; non-`sxk:` titles → NONE. */
        fun fromTitle(title: String?): KioskPageState =
            if (title != null && title.startsWith("sxk:")) of(title.substring(4)) else NONE
    }
}
