/*
 * Carries the optional settings of a composition object, and every field defaults to null, so any
 * subset may be set.
 */
package com.brivatix.ai.domain.model.common

import java.io.Serializable

/**
 * Numeric settings are Doubles, and a non-null dataFeed must itself be Serializable for Java
 * serialization to succeed.
 */
data class CompositionObjectProperties(
    val download_url: String? = null,
    val kind: String? = null,
    val content_id: String? = null,
    val iframeSrc: String? = null,

    val shadowBlur: Double? = null,
    val text: String? = null,
    val fontSize: Double? = null,
    val fontFamily: String? = null,
    val strokeWidth: Double? = null,
    val fill: String? = null,
    val html: String? = null,
    val stroke: String? = null,
    val sides: Double? = null,
    val cornerRadius: Double? = null,
    val rotation: Double? = null,
    val remoteSrc: String? = null,
    val hidden: Boolean? = null,
    val dataFeed: CompositionDataFeedBinding? = null
) : Serializable
