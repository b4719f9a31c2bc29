/*
 * Holds one placed item of a composition, with its id, type, position and size all kept as
 * strings.
 */
package com.brivatix.ai.domain.model.common

import java.io.Serializable

data class CompositionObject(
    val id: String,
    val type: String,
    val name: String? = null,
    val x: String,
    val y: String,
    val width: String,
    val height: String,
    val properties: CompositionObjectProperties? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null
) : Serializable
