/*
 * Off-hours content described by id, name, kind and URL, each defaulting to null.
 */
package com.brivatix.ai.domain

data class OffHoursContent(
    val id: String? = null,
    val name: String? = null,
    val kind: String? = null,
    val url: String? = null
)
