/*
 * The device awaits pairing while it has no device data, unless the action is the stop action.
 */
package com.brivatix.ai.data.mqtt

object PairingAnnounce {
    const val INTERVAL_MS = 10_000L

    const val STOP_ACTION = "action_stop_player"

    const val PREF_DELETED_SINCE_PAIRED = "pairing.deleted_since_paired"

    fun awaitingPairing(hasDeviceData: Boolean, action: String?): Boolean = !hasDeviceData && action != STOP_ACTION

    /**
     * A delete is applied unless one was already recorded since pairing while device data still
     * exists.
     */
    fun applyDelete(deletedSincePaired: Boolean, hasDeviceData: Boolean): Boolean = !deletedSincePaired || !hasDeviceData
}
