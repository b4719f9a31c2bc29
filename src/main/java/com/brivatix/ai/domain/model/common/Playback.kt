/*
 * Playback rule made of mode, count and order, all required with no defaults.
 */
package com.brivatix.ai.domain.model.common

import java.io.Serializable

data class Playback(val mode: String,
    val count: Int,
    val order: String) : Serializable
