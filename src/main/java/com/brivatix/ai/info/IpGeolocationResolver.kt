/*
 * Looks up an approximate location from the device's public IP over HTTPS and keeps the last good
 * result in private SharedPreferences. refreshIfStale is the only path that reaches the network.
 * When the stored timestamp is more than a day old, it calls fetch, which makes one GET and hands
 * the body to parse, and on success it writes the coordinates, city, country and time back to the
 * preferences. cached reads the same keys without any network access. A fetch can block for up to
 * ten seconds to connect and another ten to read.
 */
package com.brivatix.ai.info

import android.content.Context
import android.os.Build
import android.util.Log
import com.brivatix.ai.data.model.LocationFix
import com.brivatix.ai.utils.TlsCompat
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Resolves the device's approximate public location from its IP address, as a fallback for
 * when no on-device location (GPS / Network / Passive) fix is available.
 *
 * Calls a public geolocation HTTP endpoint and reports null if the lookup fails or returns no
 * coordinates. The resolved value is cached in SharedPreferences for [CACHE_TTL_MS]
 * (coordinates, city and country) to avoid hammering the endpoint.
 */
class IpGeolocationResolver(context: Context) {

    /**
     * All values share one private preferences file, and the resolved_at key doubles as the marker
     * that a fix has been stored.
     */
    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Refreshes the resolved location from the geolocation endpoint ([fetch]) if the cached
     * value is older than [CACHE_TTL_MS] (or absent), returning the new fix. If the lookup
     * fails, returns the previously cached fix (if any) so a transient outage doesn't drop a
     * known-good location.
     */
    fun refreshIfStale(): LocationFix? {
        return if (isStale()) {
            val fix = fetch()
            if (fix != null) {
                // SharedPreferences has no double type, so the coordinates are stored as raw bit
                // patterns in longs; cached reverses this with Double.fromBits, so the two sides
                // must change together.
                prefs.edit()
                    .putLong(KEY_LATITUDE, fix.latitude.toRawBits())
                    .putLong(KEY_LONGITUDE, fix.longitude.toRawBits())
                    .putString(KEY_CITY, fix.city)
                    .putString(KEY_COUNTRY, fix.country)
                    .putLong(KEY_RESOLVED_AT, fix.resolvedAt)
                    .apply()
                Log.i(TAG, "IP geolocation resolved: ${fix.city}, ${fix.country}")
                fix
            } else {
                Log.w(TAG, "IP geolocation lookup failed; keeping cached fix")
                // A failed lookup leaves the timestamp unchanged, so the next call tries the
                // network again instead of waiting a full day.
                cached()
            }
        } else {
            cached()
        }
    }

    /**
     * Returns the last cached geolocation fix, or null if none has ever been resolved.
     */
    fun cached(): LocationFix? {
        val resolvedAt = prefs.getLong(KEY_RESOLVED_AT, 0L)
        // A zero or missing timestamp means nothing was ever stored, so the zero-bit defaults for
        // latitude and longitude are never handed out as a location.
        if (resolvedAt <= 0L) return null
        val lat = Double.fromBits(prefs.getLong(KEY_LATITUDE, 0L))
        val lng = Double.fromBits(prefs.getLong(KEY_LONGITUDE, 0L))
        return LocationFix(
            latitude = lat,
            longitude = lng,
            source = "ip",
            resolvedAt = resolvedAt,
            city = prefs.getString(KEY_CITY, null),
            country = prefs.getString(KEY_COUNTRY, null)
        )
    }

    private fun isStale(): Boolean {
        // With no stored timestamp, the difference is the whole current time and always exceeds
        // the TTL, so the first call always fetches. For example, a fix from 25 hours ago is
        // stale, while one from 23 hours ago is served from the cache.
        return System.currentTimeMillis() - prefs.getLong(KEY_RESOLVED_AT, 0L) > CACHE_TTL_MS
    }

    /**
     * Performs a single GET to the geolocation endpoint and parses the JSON response.
     * Returns null on any network/parse error.
     */
    private fun fetch(): LocationFix? {
        var connection: HttpURLConnection? = null
        return try {
            // Any exception from here on, including timeouts and JSON errors raised in parse, is
            // caught below and turned into null.
            connection = (URL(System.getProperty("brivatix.geo.url") ?: ENDPOINT).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                // Devices below API 25 use the app's TLS compatibility socket factory.
                if (this is HttpsURLConnection && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                    sslSocketFactory = TlsCompat.socketFactory
                }
            }
            // A non-200 status counts as a failed lookup and the body is not read; the finally
            // block still disconnects.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Geolocation endpoint returned HTTP ${connection.responseCode}")
                return null
            }
            // use closes the reader even if reading throws.
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            parse(body)
        } catch (e: Exception) {
            Log.w(TAG, "IP geolocation request failed: ${e.message}")
            null
        } finally {
            connection?.disconnect()
        }
    }

    private fun parse(json: String): LocationFix? {
        val root = JSONObject(json)
        // Failure is reported through the response's "success" flag.
        if (!root.optBoolean("success", false)) {
            Log.w(TAG, "Geolocation lookup unsuccessful: ${root.optString("message")}")
            return null
        }
        // NaN as the default separates a missing or non-numeric coordinate from a real 0.0 on the
        // equator or prime meridian.
        val latitude = root.optDouble("latitude", Double.NaN)
        val longitude = root.optDouble("longitude", Double.NaN)
        if (latitude.isNaN() || longitude.isNaN()) {
            Log.w(TAG, "Geolocation response carried no coordinates")
            return null
        }
        return LocationFix(
            latitude = latitude,
            longitude = longitude,
            source = "ip",
            resolvedAt = System.currentTimeMillis(),
            city = root.optString("city").ifEmpty { null },
            country = root.optString("country").ifEmpty { null }
        )
    }

    companion object {
        private const val TAG = "IpGeolocationResolver"
        private const val PREF_NAME = "brivatix.ip.geo"
        private const val KEY_LATITUDE = "latitude"
        private const val KEY_LONGITUDE = "longitude"
        private const val KEY_CITY = "city"
        private const val KEY_COUNTRY = "country"
        private const val KEY_RESOLVED_AT = "resolved_at"

        private const val ENDPOINT = "https://ipwho.is/"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        private const val CACHE_TTL_MS = 24L * 60 * 60 * 1000 // 24 hours
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 10_000

        const val ENABLED = true
    }
}
