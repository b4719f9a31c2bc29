/*
 * Brightness settings: level, mode, timeout and optional time slots, each defaulting to null.
 */
package com.brivatix.ai.domain

data class Brightness(
    val value: Int? = null,
    val mode: String? = null,
    val timeout: Int? = null,
    val schedule: List<BrightnessSlot>? = null)
