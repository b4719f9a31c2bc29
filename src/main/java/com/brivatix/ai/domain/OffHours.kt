/*
 * Off-hours setting holding mode, message, content id and nested content, all defaulting to null.
 */
package com.brivatix.ai.domain

data class OffHours(
    val mode: String? = null,
    val message: String? = null,
    val content_id: String? = null,
    val content: OffHoursContent? = null
)
