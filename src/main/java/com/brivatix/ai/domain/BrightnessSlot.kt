/*
 * One brightness time slot: from and to strings plus a level, all nullable.
 */
package com.brivatix.ai.domain

data class BrightnessSlot(
    val from: String? = null,
    val to: String? = null,
    val value: Int? = null)
