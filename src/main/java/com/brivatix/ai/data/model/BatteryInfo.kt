/*
 * Holds one serializable battery reading of charge percentage, voltage and temperature as floats.
 */
package com.brivatix.ai.data.model

import java.io.Serializable

data class BatteryInfo(
    val percentage: Float,
    val voltage: Float,
    val temperature: Float
) : Serializable
