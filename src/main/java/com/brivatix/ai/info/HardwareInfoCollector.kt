/*
 * Describes the device's hardware and build for the player report: the identifying Build fields,
 * the supported ABIs, the main hardware features the package manager declares, and the storage
 * and RAM figures the caller has already collected.
 */
package com.brivatix.ai.info

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.brivatix.ai.data.model.StorageInfo

import org.json.JSONArray
import org.json.JSONObject

class HardwareInfoCollector(private val context: Context) {
    companion object {
        /** Features reported as true or false under "features". */
        private val FEATURES = linkedMapOf(
            "touchscreen" to PackageManager.FEATURE_TOUCHSCREEN,
            "wifi" to PackageManager.FEATURE_WIFI,
            "ethernet" to PackageManager.FEATURE_ETHERNET,
            "bluetooth" to PackageManager.FEATURE_BLUETOOTH,
            "camera" to PackageManager.FEATURE_CAMERA_ANY,
            "location" to PackageManager.FEATURE_LOCATION,
            "leanback" to PackageManager.FEATURE_LEANBACK,
            "telephony" to PackageManager.FEATURE_TELEPHONY,
        )
    }

    /**
     * [storage] and [ram] are copied in as given (see StorageInfoCollector and
     * MemoryInfoCollector.getRAMInfo).
     */
    fun getHardwareDetails(storage: StorageInfo, ram: String): JSONObject = JSONObject().apply {
        put("manufacturer", Build.MANUFACTURER)
        put("brand", Build.BRAND)
        put("model", Build.MODEL)
        put("device", Build.DEVICE)
        put("product", Build.PRODUCT)
        put("board", Build.BOARD)
        put("hardware", Build.HARDWARE)
        put("bootloader", Build.BOOTLOADER)
        put("display", Build.DISPLAY)
        put("fingerprint", Build.FINGERPRINT)
        put("supported_abis", JSONArray(Build.SUPPORTED_ABIS.toList()))
        put("sdk_int", Build.VERSION.SDK_INT)
        put("total_storage", storage.totalStorage)
        put("available_storage", storage.availableStorage)
        put("ram", ram)
        val pm = context.packageManager
        put("features", JSONObject().apply {
            FEATURES.forEach { (name, feature) -> put(name, pm.hasSystemFeature(feature)) }
        })
    }
}
