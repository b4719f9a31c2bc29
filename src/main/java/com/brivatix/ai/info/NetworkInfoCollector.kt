/*
 * Gathers the device's network identity: the first IPv4 address, the type of the active transport,
 * and one or more MAC-style identifiers. Each identifier request first runs three root checks in a
 * short-circuit chain: known su file paths, an attempt to run su, and a which su lookup. Rooted
 * devices read addresses from the per-interface files under /sys/class/net. Other devices combine
 * an MD5-derived ID built from ANDROID_ID, manufacturer and model with the addresses reported by
 * WifiManager and java.net.NetworkInterface. Placeholder values are filtered out at each step, and
 * getListOfMacAddresses falls back to Utils.getOrCreateDeviceUuid when no valid entry remains.
 */
package com.brivatix.ai.info

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.annotation.RequiresApi

import com.brivatix.ai.utils.Utils

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class NetworkInfoCollector(private val context: Context) {

    companion object {
        private const val TAG = "NetworkInfoCollector"
        private const val PATH_NETWORK_INTERFACES = "/sys/class/net"
        private const val PATH_MAC_ADDRESS = "/sys/class/net/%s/address"
        /**
         * Returned by generateMacLikeId when hashing fails; hasValidMacAddress does not count it
         * as a real address.
         */
        private const val DEFAULT_MAC_ADDRESS = "2B:3B:4B:6B:7B:8B"
        /**
         * Returned by readMacAddress for a missing, unreadable or empty address file, so callers
         * compare against this value rather than against null.
         */
        private const val DEFAULT_MAC_ADDRESS_PLACEHOLDER = "00:00:00:00:00:00"
        /**
         * Android reports this fixed value in place of the real Wi-Fi hardware address; every
         * collection path drops it.
         */
        private const val INVALID_MAC_ANDROID_10 = "02:00:00:00:00:00"
        /**
         * Matched with startsWith, so "wlan" admits wlan0 and wlan1, while "eth0" admits eth0 but
         * not eth1.
         */
        private val NETWORK_INTERFACE_PREFIXES = listOf("wlan", "eth0")
        /**
         * Common file system paths used to check for root binaries
         */
        private val ROOT_PATHS = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su",
        )
    }

    /**
     * Checks if the device is rooted by combining all root checks
     */
    private fun isDeviceRooted(): Boolean {
        // The cheap file checks run first; the two checks that spawn processes run only when no su
        // file was found, and the first true result ends the chain.
        return hasSuFile() || suRunsAsRoot() || isSuOnPath()
    }

    /**
     * First method to check for root: checks if the su file exists in the system
     */
    private fun hasSuFile(): Boolean {
        for (path in ROOT_PATHS) {
            // Existence alone counts; the file is neither executed nor checked for permissions.
            if (File(path).exists()) {
                return true
            }
        }
        return false
    }

    /**
     * Second method to check for root: tries to execute a command with superuser privileges
     */
    private fun suRunsAsRoot(): Boolean {
        var process: Process? = null
        return try {
            // exec throws when no su binary can be started, and the catch turns that into false.
            process = Runtime.getRuntime().exec("su")
            val outputStream = process.outputStream
            val inputStream = process.inputStream

            // Sends a single id command and closes stdin, so the shell gets end of input after
            // that command and can exit.
            outputStream.write("id\n".toByteArray())
            outputStream.flush()
            outputStream.close()

            val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
            val result = reader.readLine()
            reader.close()
            process.destroy()

            // Only a uid=0 in the first output line counts as root: "uid=0(root) gid=0(root)"
            // gives true and "uid=2000(shell)" gives false.
            result != null && result.contains("uid=0")
        } catch (e: Exception) {
            process?.destroy()
            false
        }
    }

    /**
     * Third method to check for root: checks if the 'su' command is in the PATH
     */
    private fun isSuOnPath(): Boolean {
        var process: Process? = null
        return try {
            // Passing an array skips shell parsing; which prints the resolved path of su, or
            // nothing when it is absent.
            process = Runtime.getRuntime().exec(arrayOf("which", "su"))
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            val result = reader.readLine()
            reader.close()
            process.destroy()

            // Any non-empty first line, such as "/system/xbin/su", is taken as root; when su is
            // absent, readLine returns null.
            result != null && result.isNotEmpty()
        } catch (e: Exception) {
            process?.destroy()
            false
        }
    }

    /**
     * Gets the IP address of the device, excluding loopback and IPv6 addresses
     * @return The IP address or null if not found
     */
    fun getLastIPAddress(): String? {
        return try {
            // Returns the first match in the order interfaces and their addresses are enumerated,
            // so with several active networks the choice depends on that order.
            NetworkInterface.getNetworkInterfaces()
                .asSequence()
                .flatMap { it.inetAddresses.asSequence() }
                .filter { !it.isLoopbackAddress && (it.hostAddress?.indexOf(':') ?: -1) < 0 }
                .mapNotNull { it.hostAddress }
                .firstOrNull()
        } catch (e: Exception) {
            // A SocketException from getNetworkInterfaces, or any other failure, becomes a logged
            // null.
            Log.e(TAG, "Failed to get IP address", e)
            null
        }
    }

    /**
     * Gets a list of MAC addresses for the device
     * @return A JSONObject containing the MAC addresses and platform info
     */
    fun getListOfMacAddresses(): JSONObject {
        // Each element is an object with an "interface" label and a "mac" value.
        val macAddressList = JSONArray()

        // Only one of the two sources is used; a rooted device never gets the hashed device_id
        // entry from this call.
        if (isDeviceRooted()) {
            addMacAddressesFromFiles(macAddressList)
        } else {
            addMacAddressesForNonRooted(macAddressList)
        }

        // On the non-rooted path the device_id entry is always present and counts as valid unless
        // hashing failed, so this fallback mostly applies to rooted devices whose address files
        // gave nothing usable.
        if (!hasValidMacAddress(macAddressList)) {
            val uuid = Utils.getOrCreateDeviceUuid(context)
            val uuidObject = JSONObject().apply {
                put("interface", "uuid")
                put("mac", uuid)
            }
            macAddressList.put(uuidObject)
            Log.d(TAG, "No valid MAC address; using device UUID for device details")
        }

        // The result has the shape {"macAddress":[...],"platform":"android"}.
        return JSONObject().apply {
            put("macAddress", macAddressList)
            put("platform", "android")
        }
    }

    /**
     * Checks if the macAddressList contains at least one valid MAC address
     * @param list The JSONArray to check
     * @return True if there's at least one valid MAC address, false otherwise
     */
    private fun hasValidMacAddress(list: JSONArray): Boolean {
        for (i in 0 until list.length()) {
            // optJSONObject gives null for elements that are not objects, and those are skipped;
            // values are trimmed, so a whitespace-only mac counts as empty.
            list.optJSONObject(i)?.let { obj ->
                val macAddress = obj.optString("mac", "").trim()
                if (macAddress.isNotEmpty() &&
                    macAddress != DEFAULT_MAC_ADDRESS_PLACEHOLDER &&
                    macAddress != INVALID_MAC_ANDROID_10 &&
                    macAddress != DEFAULT_MAC_ADDRESS) {
                    // A single acceptable entry is enough, and the remaining elements are not
                    // examined.
                    return true
                }
            }
        }
        return false
    }

    /**
     * Adds MAC addresses from file system for rooted devices
     * @param list The JSONArray to add the MAC addresses to
     */
    private fun addMacAddressesFromFiles(list: JSONArray) {
        // listFiles returns null when the directory cannot be listed, and then nothing is added;
        // entries are interface names such as lo, wlan0 or eth0.
        File(PATH_NETWORK_INTERFACES).listFiles()?.forEach { file ->
            val interfaceName = file.name
            if (shouldIncludeNetworkInterface(interfaceName)) {
                val macAddress = readMacAddress(interfaceName)
                // Values are added uppercased, exactly as read, with no check of their format
                // beyond these two comparisons.
                if (macAddress != DEFAULT_MAC_ADDRESS_PLACEHOLDER && macAddress != INVALID_MAC_ANDROID_10) {
                    val interfaceObject = JSONObject().apply {
                        put("interface", interfaceName)
                        put("mac", macAddress)
                    }
                    list.put(interfaceObject)
                }
            }
        }
    }

    /**
     * Adds MAC addresses for non-rooted devices using fallback methods
     * @param list The JSONArray to add the MAC addresses to
     */
    private fun addMacAddressesForNonRooted(list: JSONArray) {
        // Add device ID
        val deviceId = getDeviceUniqueId()
        // The hashed ID is added unconditionally and first, so on this path the list is never
        // empty before the hardware addresses are tried.
        val deviceIdObject = JSONObject().apply {
            put("interface", "device_id")
            put("mac", deviceId)
        }
        list.put(deviceIdObject)

        // Add WiFi MAC address
        getWifiMacAddress()?.let { wifiMac ->
            if (wifiMac != INVALID_MAC_ANDROID_10 && wifiMac != DEFAULT_MAC_ADDRESS_PLACEHOLDER) {
                // getWifiMacAddress has already uppercased the value; the two comparisons also
                // reject the placeholders on releases before M, where that method does not filter
                // them.
                val wifiObject = JSONObject().apply {
                    put("interface", "wifi")
                    put("mac", wifiMac)
                }
                list.put(wifiObject)
            }
        }

        // Add network interface MAC address
        getMacFromNetworkInterface()?.let { networkMac ->
            if (networkMac != INVALID_MAC_ANDROID_10 && networkMac != DEFAULT_MAC_ADDRESS_PLACEHOLDER) {
                // This entry comes from the java.net view of the hardware and can hold the same
                // address as the wifi entry when both report the wlan interface.
                val networkObject = JSONObject().apply {
                    put("interface", "network_interface")
                    put("mac", networkMac)
                }
                list.put(networkObject)
            }
        }
    }

    /**
     * Checks if the given interface name should be included in the MAC address list
     * @param interfaceName The name of the network interface
     * @return True if the interface should be included, false otherwise
     */
    private fun shouldIncludeNetworkInterface(interfaceName: String): Boolean {
        // For example, "wlan0" gives true, "eth0" gives true, "eth1" gives false and "lo" gives
        // false.
        return NETWORK_INTERFACE_PREFIXES.any { interfaceName.startsWith(it) }
    }

    /**
     * Reads the MAC address from the file system for a given interface
     * @param interfaceName The name of the network interface
     * @return The MAC address or the default placeholder if not found
     */
    private fun readMacAddress(interfaceName: String): String {
        // Locale.US keeps the path independent of the device locale; "wlan0" gives
        // /sys/class/net/wlan0/address.
        val path = String.format(Locale.US, PATH_MAC_ADDRESS, interfaceName)
        val addressFile = File(path)
        if (!addressFile.exists()) {
            return DEFAULT_MAC_ADDRESS_PLACEHOLDER
        }

        return try {
            // Only the first line is read, and use closes the reader on every exit; an empty file
            // gives null from readLine, which becomes the placeholder.
            BufferedReader(FileReader(addressFile)).use { reader ->
                reader.readLine()?.uppercase(Locale.getDefault()) ?: DEFAULT_MAC_ADDRESS_PLACEHOLDER
            }
        } catch (e: IOException) {
            // Only IOException is caught here; on that path the caller gets the placeholder.
            Log.e(TAG, "Failed to read MAC address for $interfaceName", e)
            DEFAULT_MAC_ADDRESS_PLACEHOLDER
        }
    }

    /**
     * Retrieves the WiFi MAC address of the device
     * @return The WiFi MAC address or null if not found
     */
    @Suppress("DEPRECATION")
    private fun getWifiMacAddress(): String? {
        try {
            // Both branches read WifiInfo.macAddress; from M onward the masked value is mapped to
            // null, while the older branch drops only empty strings.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                // A null manager, connection info or address each lead to a null result.
                wifiManager?.connectionInfo?.macAddress?.let { macAddress ->
                    if (macAddress != INVALID_MAC_ANDROID_10 && macAddress.isNotEmpty()) {
                        macAddress.uppercase(Locale.getDefault())
                    } else null
                }
            } else {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                wifiManager?.connectionInfo?.macAddress?.takeIf { it.isNotEmpty() }?.uppercase(Locale.getDefault())
            }
        } catch (e: Exception) {
            // Any failure is logged and returns null, so callers fall through to the hashed device
            // ID.
            Log.e(TAG, "Failed to get WiFi MAC address", e)
            return null
        }
    }

    /**
     * Generates a unique device ID based on hardware and software characteristics
     * @return A MAC-like formatted device ID
     */
    private fun getDeviceUniqueId(): String {
        // Settings.Secure.getString can return null, in which case StringBuilder appends the text
        // "null" and the value is still hashed.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // The input has the form "<androidId>_<manufacturer>_<model>", so the resulting ID stays
        // the same for as long as those three values do.
        val deviceInfo = StringBuilder().apply {
            append(androidId)
            append("_")
            append(Build.MANUFACTURER)
            append("_")
            append(Build.MODEL)
        }.toString()

        // Hashing is deterministic, so the same input always yields the same six-group ID.
        return generateMacLikeId(deviceInfo)
    }

    /**
     * Retrieves the MAC address from the network interfaces
     * @return The MAC address or null if not found
     */
    @Suppress("SpellCheckingInspection")
    private fun getMacFromNetworkInterface(): String? {
        return try {
            // Unlike shouldIncludeNetworkInterface, this filter accepts any "eth" prefix, so eth1
            // qualifies here.
            NetworkInterface.getNetworkInterfaces()
                .asSequence()
                .filter { it.name.startsWith("wlan") || it.name.startsWith("eth") }
                .mapNotNull { networkInterface ->
                    try {
                        // Only 6-byte addresses are kept, and null or other lengths are skipped;
                        // %02X prints a Byte as unsigned, so -1 becomes "FF" and 10 becomes "0A".
                        networkInterface.hardwareAddress?.takeIf { it.size == 6 }
                            ?.joinToString(":") { String.format("%02X", it) }
                    } catch (e: Exception) {
                        // A failure on one interface skips only that interface, and the sequence
                        // moves on to the next one.
                        null
                    }
                }
                .firstOrNull()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get MAC from NetworkInterface", e)
            null
        }
    }

    /**
     * Generates a hashed MAC-like ID from the provided input string.
     * The first six bytes of the MD5 hash are formatted like a MAC address.
     *
     * @param input The input string to generate the MAC-like ID from
     * @return A MAC-like formatted ID string
     */
    private fun generateMacLikeId(input: String): String {
        return try {
            // getInstance throws NoSuchAlgorithmException when no MD5 provider exists, and the
            // catch below handles it.
            val digest = MessageDigest.getInstance("MD5")
            // Kotlin's toByteArray encodes as UTF-8, so the same text gives the same bytes on
            // every device.
            val hash = digest.digest(input.toByteArray())

            // MD5 yields 16 bytes, of which only the first six are used; masking with 0xFF turns a
            // signed byte such as -86 into 170, which prints as "AA".
            val macBytes = (0..5).map { i -> "%02X".format(hash[i].toInt() and 0xFF) }
            // The result is six uppercase two-digit hex groups joined by colons, 17 characters in
            // total.
            macBytes.joinToString(":")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to generate MAC-like ID", e)
            // On any failure the fixed default is returned, which hasValidMacAddress later
            // rejects.
            DEFAULT_MAC_ADDRESS
        }
    }

    /**
     * Retrieves the current network name
     * @return The current network type or null if not connected
     */
    fun getNetworkName(): String? {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // activeNetwork requires API 23, so earlier releases use the deprecated NetworkInfo path.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getNetworkNameModern(connectivityManager)
        } else {
            getNetworkNameLegacy(connectivityManager)
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun getNetworkNameModern(connectivityManager: ConnectivityManager): String? {
        // With no active network, or no capabilities for it, the result is null.
        val activeNetwork = connectivityManager.activeNetwork ?: return null
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return null

        // Wi-Fi is tested first, so a network reporting several transports is labelled WIFI;
        // transports not listed here give null.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> null
        }
    }

    @Suppress("DEPRECATION")
    private fun getNetworkNameLegacy(connectivityManager: ConnectivityManager): String? {
        // Returns the platform's type name, for example "WIFI" or "MOBILE", so a cellular
        // connection is labelled differently than by the branch above.
        return connectivityManager.activeNetworkInfo?.typeName
    }

    /**
     * Retrieves the MAC address of the device
     * @return The MAC address
     */
    fun mac(): String {
        // On rooted devices this reads wlan0 through getMacAddress, which runs the root checks a
        // second time.
        return if (isDeviceRooted()) {
            getMacAddress("wlan0")
        } else {
            // A usable Wi-Fi address wins, and otherwise the hashed device ID is returned, so the
            // result is never null.
            val wifiMac = getWifiMacAddress()
            if (wifiMac != null && wifiMac != INVALID_MAC_ANDROID_10 && wifiMac != DEFAULT_MAC_ADDRESS_PLACEHOLDER) {
                wifiMac
            } else {
                getDeviceUniqueId()
            }
        }
    }

    /**
     * Retrieves the MAC address of the given interface on rooted devices,
     * otherwise the WiFi MAC address or the generated device ID
     */
    @Suppress("SameParameterValue")
    fun getMacAddress(interfaceName: String): String {
        // The root checks run again on every call; on rooted devices the value read from the file
        // is returned as is, including DEFAULT_MAC_ADDRESS_PLACEHOLDER when the file is missing.
        return if (isDeviceRooted()) {
            val mac = readMacAddress(interfaceName)
            mac.ifEmpty { DEFAULT_MAC_ADDRESS }
        } else {
            val wifiMac = getWifiMacAddress()
            // The same fallback as in mac(): the Wi-Fi address when usable, otherwise the hashed
            // device ID.
            if (wifiMac != null && wifiMac != INVALID_MAC_ANDROID_10 && wifiMac != DEFAULT_MAC_ADDRESS_PLACEHOLDER) {
                wifiMac
            } else {
                getDeviceUniqueId()
            }
        }
    }

}
