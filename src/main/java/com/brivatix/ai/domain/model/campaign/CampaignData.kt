/*
 * Carries a success flag, a message and the campaign list it returned.
 */
package com.brivatix.ai.domain.model.campaign

import java.io.Serializable

data class CampaignData(
    val success: Boolean,
    val message: String,
    val playerCampaigns: List<Campaign>
) : Serializable
