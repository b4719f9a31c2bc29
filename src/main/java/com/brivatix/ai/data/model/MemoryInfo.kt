/*
 * Serializable snapshot of total, available and used memory as Long values.
 */
package com.brivatix.ai.data.model

import java.io.Serializable

data class MemoryInfo(
    val totalMemory: Long,
    val availableMemory: Long,
    val usedMemory: Long
): Serializable
