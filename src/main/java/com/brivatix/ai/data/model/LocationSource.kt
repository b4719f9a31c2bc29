/*
 * Defines the string tags stored in LocationFix.source, compared as plain strings rather than enum
 * values.
 */
package com.brivatix.ai.data.model

object LocationSource {
    const val GPS = "gps"
    const val NETWORK = "network"
    const val PASSIVE = "passive"
    const val IP = "ip"
}
