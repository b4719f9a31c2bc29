/*
 * Serializable value holding a type, an operator and string values, with logic_operator defaulting
 * to null.
 */
package com.brivatix.ai.domain.model.campaign

import java.io.Serializable

data class Restriction(
    val type: String,
    val operator: String,
    val values: List<String>,
    val logic_operator: String? = null
) : Serializable
