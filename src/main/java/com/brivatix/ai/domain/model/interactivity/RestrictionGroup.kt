/*
 * Recursive restriction tree in which each group carries an id, operator, order and Restriction
 * list, and may nest further RestrictionGroup children.
 */
package com.brivatix.ai.domain.model.interactivity

import com.brivatix.ai.domain.model.campaign.Restriction
import java.io.Serializable

data class RestrictionGroup(
    val id: String? = null,
    val operator: String? = null,
    val order: Int = 0,
    val restrictions: List<Restriction>? = null,
    val groups: List<RestrictionGroup>? = null
) : Serializable
