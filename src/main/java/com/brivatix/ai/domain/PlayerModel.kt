/*
 * Holds a Gson-parsed player record with pairing state, settings, names, an optional action and
 * reason, and nested details.
 */
package com.brivatix.ai.domain

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Organization accepts any of five JSON keys and stays an unparsed JsonObject.
 */
data class PlayerModel(
    val player_code: String,
    val platform: String,
    val paired: Boolean = false,
    val mac_addresses: String,
    val settings: Setting,
    val player_name: String,
    val update_playlist: String,
    val action:String? = null,
    val reason: String? = null,
    @SerializedName(
        value = "organization",
        alternate = [
            "organisation",
            "org",
            "organization_details",
            "organisation_details"
        ]
    )
    val organization: JsonObject? = null,
    val data: PlayerDetails? = null
)
