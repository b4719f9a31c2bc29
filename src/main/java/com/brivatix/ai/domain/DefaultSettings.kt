/*
 * Default playback values held as strings and Serializable so instances can go through Java
 * serialization.
 */
package com.brivatix.ai.domain

import java.io.Serializable

data class DefaultSettings(
    val duration: String,
    val transition: String,
    val volume: String,
    val other_media_default_volume: String
) : Serializable
