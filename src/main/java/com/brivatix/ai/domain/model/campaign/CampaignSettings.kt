/*
 * Holds a campaign's playback settings: transition, duration as text, and looping.
 */
package com.brivatix.ai.domain.model.campaign

import java.io.Serializable

data class CampaignSettings(
    val transition: String,
    val duration: String,
    val loop: Boolean
) : Serializable
