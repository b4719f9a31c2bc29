/*
 * Timing rules for a MediaItem: always_play defaults to false, while period and restrictions
 * default to null.
 */
package com.brivatix.ai.domain.model.common

import com.brivatix.ai.domain.model.campaign.Restriction

import java.io.Serializable

data class Schedule(val always_play: Boolean = false,
                    val period: Period? = null,
                    val restrictions: List<Restriction>? = null
) : Serializable
