/*
 * Holds a player's tags, name, OS and location name; EMPTY is the all-defaults instance, with the
 * OS set to Android.
 */
package com.brivatix.ai.data.restriction

/**
 * Immutable player state.
 */
data class PlayerContext(
    val tags: List<String> = emptyList(),
    val name: String? = null,
    val os: String = DEFAULT_OS,
    val locationName: String? = null,
) {
    companion object {
        const val DEFAULT_OS = "Android"
        val EMPTY = PlayerContext()
    }
}
