/*
 * Play schedule whose alwaysPlay reads the Gson key always_play; period is an untyped map of
 * string keys.
 */
package com.brivatix.ai.domain.model.interactivity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class InteractivitySchedule(
    @SerializedName("always_play") val alwaysPlay: Boolean = false,
    val period: Map<String, Any>? = null
) : Serializable
