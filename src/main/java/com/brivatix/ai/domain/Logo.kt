/*
 * Optional logo URL plus a nullable remove flag, both defaulting to null.
 */
package com.brivatix.ai.domain

data class Logo(
    val url: String? = null,
    val remove: Boolean? = null
)
