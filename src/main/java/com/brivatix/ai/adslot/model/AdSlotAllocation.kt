/*
 * Holds ad slot time usage as per-time-frame entries plus overall second counts; every field
 * defaults to null, so any may be absent.
 */
package com.brivatix.ai.adslot.model

import java.io.Serializable

data class AdSlotAllocation(
    val per_time_frame: List<PerTimeFrameAllocation>? = null,
    val overall_used_seconds: Int? = null,
    val overall_total_seconds: Int? = null,
    val overall_remaining_seconds: Int? = null
) : Serializable
