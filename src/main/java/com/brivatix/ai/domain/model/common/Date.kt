/*
 * Pairs a start and an end, both held as unparsed strings.
 */
package com.brivatix.ai.domain.model.common

import java.io.Serializable

data class Date(
    val start: String,
    val end: String
) : Serializable
