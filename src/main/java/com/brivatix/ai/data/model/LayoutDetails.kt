/*
 * Bundles a zone's position and resolution with the screen dimensions and an Android Context;
 * unlike the other models it is not Serializable.
 */
package com.brivatix.ai.data.model

import android.content.Context
import com.brivatix.ai.domain.model.campaign.Resolution

data class LayoutDetails(
    val position: Position,
    val zoneRes: Resolution,
    val context: Context,
    val screenDimen: Resolution
)
