/*
 * Describes a screen rectangle by position and size, with an optional relative form.
 */
package com.brivatix.ai.domain.model.interactivity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The any-region flag arrives from JSON as any_region.
 */
data class ControlRegion(
    @SerializedName("any_region") val anyRegion: Boolean = false,
    val x: Int = 0,
    val y: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    val relative: RelativeRegion? = null
) : Serializable
