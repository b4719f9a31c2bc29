/*
 * Records one resolved coordinate pair with its source and resolve time; accuracy, city and
 * country default to null.
 */
package com.brivatix.ai.data.model

import java.io.Serializable

data class LocationFix(
    val latitude: Double,
    val longitude: Double,
    /**
     * Where the coordinates came from. One of the [LocationSource] values:
     * "gps", "network", "passive" or "ip".
     */
    val source: String,
    val resolvedAt: Long,
    val accuracyMeters: Float? = null,
    val city: String? = null,
    val country: String? = null
) : Serializable
