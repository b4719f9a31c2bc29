/*
 * One hourly pacing rule of an ad slot schedule: the ISO weekdays it covers, its local "HH:MM"
 * window and the plays-per-hour cap inside it. Every field is optional.
 */
package com.brivatix.ai.adslot.model

import java.io.Serializable

/**
 * days holds ISO weekdays (1 = Monday … 7 = Sunday); null or empty means every day. from is
 * inclusive and to exclusive, "24:00" marking the end of the day.
 */
data class AdScheduleRule(
    val days: List<Int>? = null,
    val from: String? = null,
    val to: String? = null,
    val plays_per_hour: Int? = null
) : Serializable
