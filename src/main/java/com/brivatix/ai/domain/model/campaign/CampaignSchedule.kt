/*
 * Holds when a campaign may run: the always_play flag, a nullable period and optional
 * restrictions.
 */
package com.brivatix.ai.domain.model.campaign

import com.brivatix.ai.domain.model.common.Period
import java.io.Serializable

data class CampaignSchedule(
    val always_play: Boolean,
    val period: Period?,
    val restrictions: List<Restriction>? = null,
) : Serializable
