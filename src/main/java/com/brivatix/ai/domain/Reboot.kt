/*
 * Holds an optional reboot day and time, both as plain strings.
 */
package com.brivatix.ai.domain

data class Reboot(
    val day: String? = null,
    val time: String? = null
)
