/*
 * Holds a schedule type, its time slots and off-hours settings, all optional.
 */
package com.brivatix.ai.domain

data class WorkingSchedule(
    val type: String? = null,
    val schedule: List<ScheduleSlot>? = null,
    val off_hours: OffHours? = null
)
