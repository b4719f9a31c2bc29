/*
 * Serializable composition record whose width and height are strings, not numbers; objects
 * defaults to empty.
 */
package com.brivatix.ai.domain.model.common

import java.io.Serializable

data class CompositionData(
    val id: String,
    val name: String,
    val width: String,
    val height: String,
    val org_id: String? = null,
    val objects: List<CompositionObject> = emptyList()
) : Serializable
