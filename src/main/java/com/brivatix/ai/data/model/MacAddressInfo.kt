/*
 * Pairs a network interface name with its MAC address string as a serializable value.
 */
package com.brivatix.ai.data.model

import java.io.Serializable

data class MacAddressInfo(val interfaceName: String, val macAddress: String) : Serializable
