/*
 * Holds one immutable, Serializable set of playback and text-styling values, with an optional
 * CompositionData.
 */
package com.brivatix.ai.domain.model.common

import java.io.Serializable

/**
 * Only duration, other_media_default_volume and is_paused must be passed; loop defaults to false
 * and every other property to null.
 */
data class Settings(
    val duration: Int,
    val transition: String? = null,
    val ratio: String? = null,
    val volume: Int? = null,
    val loop: Boolean = false,
    val other_media_default_volume: Int,
    val is_paused: Boolean,
    val text:String? = null,
    val fontSize:Int? = null,
    val fontFamily:String? = null,
    val strokeWidth:Int? = null,
    val fill:String? = null,
    val editing:Boolean? = null,
    val html:String? = null,
    val remoteSrc:String? = null,
    val rotation:Int? = null,
    val composition : CompositionData? = null
):Serializable
