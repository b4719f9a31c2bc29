/*
 * Carries a serializable processor description: architecture, processor name and core count.
 */
package com.brivatix.ai.data.model

import java.io.Serializable

data class CpuInfo(val architecture: String, val processor: String, val coreCount: Int) :
    Serializable
