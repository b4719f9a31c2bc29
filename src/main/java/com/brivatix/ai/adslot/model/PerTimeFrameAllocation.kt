/*
 * Serializable record of one named time frame's used, total, remaining and requested seconds, each
 * optional.
 */
package com.brivatix.ai.adslot.model

import java.io.Serializable

data class PerTimeFrameAllocation(
    val time_frame: String,
    val used_seconds: Int? = null,
    val total_seconds: Int? = null,
    val remaining_seconds: Int? = null,
    val requested_seconds: Int? = null
) : Serializable
