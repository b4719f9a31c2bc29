/*
 * Maps each time-frame key to an integer cap; the map defaults to null.
 */
package com.brivatix.ai.adslot.model

import java.io.Serializable

data class FrequencyCap(
    val per_time_frame: Map<String, Int>? = null
) : Serializable
