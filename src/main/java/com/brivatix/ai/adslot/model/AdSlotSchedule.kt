/*
 * Holds an ad slot's scheduling settings; enabled is false by default.
 */
package com.brivatix.ai.adslot.model

import java.io.Serializable

/**
 * With no arguments, enabled is false and every list and nested value is null.
 */
data class AdSlotSchedule(
    val enabled: Boolean = false,
    val dayparts: List<String> ?= null,
    val allocation: AdSlotAllocation? = null,
    val time_frames: List<String> ?=null,
    val ad_duration_seconds : Int? = null,
    val rules: List<AdScheduleRule>? = null
) : Serializable
