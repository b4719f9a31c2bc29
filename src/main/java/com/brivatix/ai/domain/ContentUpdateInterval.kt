/*
 * Content update settings: interval, download restrictions, data-saving flag and schedule slots,
 * all nullable.
 */
package com.brivatix.ai.domain

data class ContentUpdateInterval(
    val interval: String? = null,
    val download_restrictions: String? = null,
    val data_saving_mode: Boolean? = null,
    val schedule: List<ScheduleSlot>? = null
)
