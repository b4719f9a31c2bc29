/*
 * Picks one location for the device, preferring a last-known fix from Android's location providers
 * and falling back to the stored IP geolocation result. resolve combines onDeviceFix with the
 * resolver's cached value and never touches the network. refreshIpGeolocation is the separate call
 * that may make the HTTP lookup, so callers choose when to pay for it. onDeviceFix checks
 * permission, asks each provider in PROVIDERS for its last known location, keeps the best one
 * according to isBetter, and converts it to a LocationFix labelled by sourceOf. No provider is
 * polled or listened to.
 */
package com.brivatix.ai.info

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.brivatix.ai.data.model.LocationFix

/**
 * Resolves the device location, on-device first with an IP-geolocation fallback.
 *
 * Resolution order:
 *   1. **On-device** — reads the freshest last-known fix from `LocationManager` across the
 *      GPS, Network and Passive providers (permission gated; degrades to null without
 *      throwing if the permission is missing).
 *   2. **IP fallback** — only when no on-device fix is available, returns the last cached IP
 *      geolocation resolution (see [IpGeolocationResolver]).
 *
 * [onDeviceFix] returns only a true on-device fix and never falls back to IP geolocation.
 * [refreshIpGeolocation] is the accessor that may perform the geolocation HTTP call.
 *
 * Accuracy is best-effort: it reflects whatever the system has cached and never actively
 * polls providers.
 */
class LocationInfoCollector(private val context: Context) {

    /**
     * getSharedPreferences returns the same store for a given name, so a refresh made through one
     * collector is visible to cached reads in another.
     */
    private val ipGeolocationResolver = IpGeolocationResolver(context)

    /**
     * Resolves a location and passes its coordinates to [callback]. On-device fix wins;
     * otherwise the cached IP geolocation resolution is used. Never blocks on the geolocation
     * HTTP call.
     */
    @Deprecated("Use resolve() so latitude and longitude stay coherent from a single source.")
    fun getLocation(callback: (latitude: Double?, longitude: Double?) -> Unit) {
        // Both coordinates come from the same fix, so they are either both null or both from one
        // source.
        val fix = resolve()
        callback(fix?.latitude, fix?.longitude)
    }

    /**
     * Returns a fully-resolved [LocationFix] from a single source, so latitude and longitude
     * are always coherent. On-device fix wins (source = gps/network/passive); if there is no
     * on-device fix, the cached IP geolocation is returned (source = ip).
     */
    fun resolve(): LocationFix? {
        // A fix from any on-device provider wins, even when the cached IP result is newer.
        return onDeviceFix() ?: ipGeolocationResolver.cached()
    }

    /**
     * Returns a true on-device fix, or null if none is available.
     * Strictly provider-bound — never falls back to IP geolocation. Does not touch the
     * geolocation resolver and does not block.
     */
    fun onDeviceFix(): LocationFix? {
        // Permission is checked once up front rather than relying on each provider call to throw.
        if (!hasLocationPermission()) {
            Log.i(TAG, "Location permission not granted — skipping on-device providers")
            return null
        }

        // The as? cast yields null instead of throwing if the service is missing or of another
        // type.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (locationManager == null) {
            Log.w(TAG, "LocationManager unavailable")
            return null
        }

        var best: android.location.Location? = null
        // Every provider is consulted, and a failure on one only drops that candidate; for
        // example, a device without GPS still lets its network and passive fixes compete.
        for (provider in PROVIDERS) {
            val candidate = try {
                locationManager.getLastKnownLocation(provider)
            } catch (e: SecurityException) {
                Log.w(TAG, "Denied access to provider '$provider': ${e.message}")
                null
            } catch (e: IllegalArgumentException) {
                // Provider is not registered on this device (e.g. GPS absent).
                null
            }
            if (candidate != null && isBetter(candidate, best)) {
                best = candidate
            }
        }

        val location = best
        if (location == null) {
            Log.i(TAG, "No on-device location fix available")
            return null
        }

        return LocationFix(
            latitude = location.latitude,
            longitude = location.longitude,
            source = sourceOf(location.provider),
            resolvedAt = location.time.takeIf { it > 0L } ?: System.currentTimeMillis(),
            accuracyMeters = location.takeIf { it.hasAccuracy() }?.accuracy
        )
    }

    /**
     * Refreshes the IP-geolocation fallback from the network and returns the resulting fix (or
     * the cached one if the refresh failed or is not due).
     */
    fun refreshIpGeolocation(): LocationFix? {
        return ipGeolocationResolver.refreshIfStale()
    }

    /** Either coarse or fine access is sufficient. */
    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** Prefer the more recent fix; on a tie, prefer the more accurate one. */
    private fun isBetter(candidate: android.location.Location, current: android.location.Location?): Boolean {
        if (current == null) return true
        // Time decides first, so a 50 m fix one second newer beats a 5 m fix; accuracy, a radius
        // where smaller is better, only breaks exact ties.
        if (candidate.time != current.time) return candidate.time > current.time
        // On a tie, a candidate without accuracy never replaces the current fix, and one with
        // accuracy always replaces a current fix that lacks it.
        if (!candidate.hasAccuracy()) return false
        if (!current.hasAccuracy()) return true
        return candidate.accuracy < current.accuracy
    }

    /**
     * Any other provider name, including null, is labelled passive.
     */
    private fun sourceOf(provider: String?): String = when (provider) {
        LocationManager.GPS_PROVIDER -> "gps"
        LocationManager.NETWORK_PROVIDER -> "network"
        else -> "passive"
    }

    companion object {
        private const val TAG = "LocationInfoCollector"
    }
}

/** On-device providers to consult; preference between their fixes is handled in code. */
private val PROVIDERS = listOf(
    LocationManager.GPS_PROVIDER,
    LocationManager.NETWORK_PROVIDER,
    LocationManager.PASSIVE_PROVIDER
)
