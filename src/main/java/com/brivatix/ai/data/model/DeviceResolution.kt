/*
 * Records screen width, height and density in dpi as one serializable value.
 */
package com.brivatix.ai.data.model

import java.io.Serializable

data class DeviceResolution(
    val width: Int,
    val height: Int,
    val densityDpi: Int
) : Serializable
