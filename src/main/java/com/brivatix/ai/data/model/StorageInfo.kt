/*
 * Serializable total and available storage, held as strings rather than numbers.
 */
package com.brivatix.ai.data.model

import java.io.Serializable

data class StorageInfo(
    val totalStorage: String,
    val availableStorage: String
) : Serializable
