/*
 * Wraps campaign data together with the action and sender strings.
 */
package com.brivatix.ai.domain.model.campaign

import java.io.Serializable

data class CampaignResponse(
    val action: String,
    val sender: String,
    val data: CampaignData
) : Serializable
