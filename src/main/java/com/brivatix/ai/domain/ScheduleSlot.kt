/*
 * One schedule slot: days kept as raw JSON, from and to as strings.
 */
package com.brivatix.ai.domain

import com.google.gson.JsonElement

data class ScheduleSlot(
    val days: JsonElement? = null,
    val from: String? = null,
    val to: String? = null
)
