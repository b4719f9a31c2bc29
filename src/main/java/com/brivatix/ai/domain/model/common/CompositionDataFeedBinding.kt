/*
 * Serializable feed binding where every field is nullable and defaults to null, so a no-argument
 * instance is valid; numeric settings are Double.
 */
package com.brivatix.ai.domain.model.common

import java.io.Serializable

data class CompositionDataFeedBinding(
    val feedId: String? = null,
    val columnId: String? = null,
    val rowMode: String? = null,
    val matchColumnId: String? = null,
    val matchValue: String? = null,
    val initialRow: Double? = null,
    val step: Double? = null,
    val cycleDuration: Double? = null,
    val enableCycleReset: Boolean? = null
) : Serializable
