/*
 * Small device helpers shared by the activities, the view model and the collectors: whether the
 * device is an Amazon Fire TV, whether the active network can reach the internet, and a random
 * device UUID that is minted once and then kept in private shared preferences.
 */
package com.brivatix.ai.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.util.UUID

object Utils {

    private const val FIRE_TV_FEATURE = "amazon.hardware.fire_tv"
    private const val FIRE_TV_MODEL_PREFIX = "AFT"

    private const val PREF_NAME = "brivatix.device.identity"
    private const val KEY_DEVICE_UUID = "device_uuid"

    /**
     * Fire TV devices declare the amazon.hardware.fire_tv feature; their model names start with
     * "AFT" (e.g. AFTMM, AFTKA), which also covers builds that omit the feature.
     */
    fun isFireTVDevice(context: Context): Boolean =
        context.packageManager.hasSystemFeature(FIRE_TV_FEATURE) ||
                Build.MODEL?.startsWith(FIRE_TV_MODEL_PREFIX) == true

    /**
     * True when the active network is Wi-Fi, cellular or Ethernet. With no active network, or no
     * capabilities for it, the result is false. Before API 23 the legacy NetworkInfo is asked.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } else {
            @Suppress("DEPRECATION")
            connectivityManager.activeNetworkInfo?.isConnected == true
        }
    }

    /**
     * Returns the device UUID stored in preferences, minting and storing a random one on the first
     * call. commit makes the new value durable before it is handed out, so it never changes.
     */
    @Synchronized
    fun getOrCreateDeviceUuid(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_DEVICE_UUID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val uuid = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_UUID, uuid).commit()
        return uuid
    }
}
