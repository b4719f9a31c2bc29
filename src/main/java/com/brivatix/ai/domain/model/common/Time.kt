/*
 * Holds an immutable, Serializable from/to pair, kept as unparsed strings.
 */
package com.brivatix.ai.domain.model.common

import java.io.Serializable

data class Time(
    val from: String,
    val to: String
): Serializable
