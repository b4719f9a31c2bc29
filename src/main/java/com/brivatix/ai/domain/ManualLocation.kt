/*
 * Named latitude/longitude pair, all nullable, and Java-serializable as a whole.
 */
package com.brivatix.ai.domain

data class ManualLocation(
    val name: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null
) : java.io.Serializable
