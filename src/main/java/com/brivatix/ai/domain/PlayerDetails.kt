/*
 * Serializable player record; every field defaults to null, so callers supply any subset.
 */
package com.brivatix.ai.domain

import java.io.Serializable

data class PlayerDetails(
    val id: String? = null,

    val name: String? = null,

    val tags: List<String>? = null,

    val osversion: String? = null,

    val locationName: String? = null,

    val timezone: String? = null,
): Serializable
