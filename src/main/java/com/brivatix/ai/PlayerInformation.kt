/*
 * Builds the JSON reports an Android player sends about itself by asking one collector object per
 * area (version, time, device, network, location, CPU, memory, storage, battery, hardware, camera)
 * for its values. collectPlayerInformation reads every value first, then writes them under fixed
 * keys into a new JSONObject, and finally overlays playlist and content state through
 * mergeContentState. collectPlayerState does the same with only a timestamp, a location and that
 * content state. Every property getter calls its collector again on each read, so nothing is
 * cached here. The deprecated shims at the end forward to the newer getters and ignore their
 * Context argument.
 */
package com.brivatix.ai

import android.annotation.SuppressLint
import android.content.Context

import com.brivatix.ai.data.model.BatteryInfo
import com.brivatix.ai.data.model.CpuInfo
import com.brivatix.ai.data.model.DeviceResolution
import com.brivatix.ai.data.model.LocationFix
import com.brivatix.ai.data.model.MemoryInfo
import com.brivatix.ai.data.model.StorageInfo
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.data.state.HeldPlaylist
import com.brivatix.ai.data.state.PlayerStateStore
import com.brivatix.ai.info.BatteryInfoCollector
import com.brivatix.ai.info.CameraInfoCollector
import com.brivatix.ai.info.CpuInfoCollector
import com.brivatix.ai.info.DeviceInfoCollector
import com.brivatix.ai.info.HardwareInfoCollector
import com.brivatix.ai.info.LocationInfoCollector
import com.brivatix.ai.info.MemoryInfoCollector
import com.brivatix.ai.info.NetworkInfoCollector
import com.brivatix.ai.info.StorageInfoCollector
import com.brivatix.ai.info.TimeInfoCollector
import com.brivatix.ai.info.VersionInfoCollector
import com.brivatix.ai.utils.TimeFormats

import java.util.Date

import org.json.JSONObject

/**
 * Facade that assembles the player report by delegating to small, focused collectors
 * (version, device, battery, CPU, memory, storage, network, location, time, camera).
 */
class PlayerInformation(private val context: Context) {

    // Collectors the report is built from.
    private val versionCollector = VersionInfoCollector(context)
    private val timeCollector = TimeInfoCollector(context)
    private val deviceCollector = DeviceInfoCollector(context)
    private val networkCollector = NetworkInfoCollector(context)
    private val locationCollector = LocationInfoCollector(context)
    private val cpuCollector = CpuInfoCollector()
    private val memoryCollector = MemoryInfoCollector(context)
    private val storageCollector = StorageInfoCollector()
    private val batteryCollector = BatteryInfoCollector(context)
    private val hardwareCollector = HardwareInfoCollector(context)
    private val cameraCollector = CameraInfoCollector(context)
    /**
     * This store is read only by mergeContentState, which takes a fresh JSON snapshot of it on
     * every merge.
     */
    private val playerStateStore = PlayerStateStore(context)

    /**
     * Both keys are always written: a missing fix stores JSONObject.NULL, so the report carries
     * explicit JSON nulls instead of leaving the keys out. The same object is returned, but
     * callers ignore it.
     */
    private fun putLocation(obj: JSONObject, fix: LocationFix?): JSONObject {
        obj.put("latitude", fix?.latitude ?: JSONObject.NULL)
        obj.put("longitude", fix?.longitude ?: JSONObject.NULL)
        return obj
    }

    /** Full device information document. */
    @SuppressLint("ObsoleteSdkInt")
    fun collectPlayerInformation(): JSONObject {
        // Each of these getters runs its collector again, so reading them all here fixes one set
        // of values before any of them is written.
        val macAddresses = listOfMacAddresses

        val androidVersionValue = androidVersion
        val webViewVersionValue = webViewVersion
        val deviceModelValue = deviceModel
        val networkNameValue = networkName
        val systemVersionValue = systemVersion
        val playerVersionValue = playerVersion
        val timeZoneValue = timeZone
        val lastIpValue = lastIPAddress
        val location = locationFix
        val cpu = cpuInformation
        val memory = memoryInfo
        val battery = batteryInfo
        val cpuUsagePercent = cpuUsage
        val cpuDetail = detailedCpuInfo
        val hardwareDetail = hardwareDetails
        val storage = storageInfo
        val ram = ramInfo
        val resolution = deviceResolution
        // Each camera line is appended with a trailing newline, so lines "a" and "b" give
        // "a\nb\n". The builder is read when camera_details is written, so only lines delivered
        // before then appear.
        val camera = StringBuilder()
        cameraCollector.getCameraDetails { line -> camera.append(line).append("\n") }
        // One captured time feeds both last_seen and last_seen_at, so the Date and the ISO string
        // describe the same instant.
        val now = System.currentTimeMillis()

        return JSONObject().apply {
            put("action", "player_details")
            put("mac_address", macAddresses)
            put("sender", "android")
            put("android_version", androidVersionValue)
            put("webview_version", webViewVersionValue)
            put("last_seen", Date(now))
            put("last_seen_at", TimeFormats.iso(now))
            put("device_model", deviceModelValue)
            put("network_name", networkNameValue)
            put("system_version", systemVersionValue)
            put("player_version", playerVersionValue)
            put("time_zone", timeZoneValue)
            put("last_ip_address", lastIpValue)
            // Latitude and longitude go at the top level of the report, not into a nested object.
            putLocation(this, location)

            put("cpu_information", JSONObject().apply {
                put("cpu_architecture", cpu.architecture)
                put("processor", cpu.processor)
                put("count_cores", cpu.coreCount)
            })
            put("memory_information", JSONObject().apply {
                put("total_memory", memory.totalMemory)
                put("available_memory", memory.availableMemory)
                put("used_memory", memory.usedMemory)
            })
            put("battery_information", JSONObject().apply {
                put("battery_percentage", battery.percentage)
                put("formatted_voltage", battery.voltage)
                put("formatted_temperature", battery.temperature)
            })

            put("cpu_usage", cpuUsagePercent)
            put("cpu_detailed_information", cpuDetail)
            put("hardware_details", hardwareDetail)
            put("storage_info", JSONObject().apply {
                put("total_storage", storage.totalStorage)
                put("available_storage", storage.availableStorage)
            })
            put("ram_info", ram)
            put("device_resolution", JSONObject().apply {
                // Width and height are joined into one string, so 1920 and 1080 become
                // "(1920,1080)"; density is stored as its own number.
                put("resolution", "(${resolution.width},${resolution.height})")
                put("density", resolution.densityDpi)
            })
            put("camera_details", camera.toString())

            // The merge runs last, so any key it shares with the entries above replaces the
            // earlier value.
            mergeContentState(this)
        }
    }

    /**
     * Lightweight player state: the content state plus a fresh location, timestamped.
     */
    fun collectPlayerState(): JSONObject = JSONObject().apply {
        put("action", "player_state")
        put("sender", "android")
        // Unlike the full report, this takes the current time through TimeFormats.nowIso instead
        // of a captured timestamp.
        put("last_seen_at", TimeFormats.nowIso())
        // The locationFix getter calls resolve again, so every state report asks for a new
        // position.
        putLocation(this, locationFix)
        mergeContentState(this)
    }

    // ---- Version ----
    val androidVersion: String get() = versionCollector.getAndroidVersion()
    val webViewVersion: String get() = versionCollector.getWebViewVersion()
    val playerVersion: String get() = versionCollector.getPlayerVersion()

    // ---- Time ----
    val lastSeen: Date? get() = timeCollector.getLastSeen()
    fun updateLastSeen() = timeCollector.updateLastSeen()
    val timeZone: String get() = timeCollector.getTimeZone()

    // ---- Device ----
    val deviceModel: String? get() = deviceCollector.getDeviceModel()
    val systemVersion: String get() = versionCollector.getSystemVersion()
    val deviceResolution: DeviceResolution get() = deviceCollector.getDeviceResolution()

    // ---- Network ----
    val networkName: String? get() = networkCollector.getNetworkName()
    val lastIPAddress: String? get() = networkCollector.getLastIPAddress()
    fun getMacAddress(interfaceName: String): String = networkCollector.getMacAddress(interfaceName)
    val listOfMacAddresses: JSONObject get() = networkCollector.getListOfMacAddresses()
    fun mac(): String = networkCollector.mac()

    // ---- Location ----
    /** Resolves the current position and passes its coordinates to [callback]. */
    fun getLocation(callback: (latitude: Double?, longitude: Double?) -> Unit) {
        val fix = locationCollector.resolve()
        callback(fix?.latitude, fix?.longitude)
    }
    /**
     * Each read calls resolve again, so two reads in a row may return different fixes.
     */
    val locationFix: LocationFix? get() = locationCollector.resolve()
    fun refreshIpGeolocation(): LocationFix? = locationCollector.refreshIpGeolocation()

    // ---- Hardware ----
    val cpuInformation: CpuInfo get() = cpuCollector.getCpuInformation()
    val memoryInfo: MemoryInfo get() = memoryCollector.getMemoryInfo()
    val storageInfo: StorageInfo get() = storageCollector.getStorageInfo()
    /**
     * Java callers see this getter as getRAMInfo instead of the default getRamInfo.
     */
    @get:JvmName("getRAMInfo")
    val ramInfo: String get() = memoryCollector.getRAMInfo()
    val batteryInfo: BatteryInfo get() = batteryCollector.getBatteryInfo()
    /**
     * This getter reads storageInfo and ramInfo itself, so a full report collects storage and RAM
     * twice: once for its own fields and once for hardware_details.
     */
    val hardwareDetails: JSONObject get() = hardwareCollector.getHardwareDetails(storageInfo, ramInfo)

    val cpuUsage: Double get() = cpuCollector.getCpuUsage()

    /** Detailed CPU information. */
    val detailedCpuInfo: JSONObject get() = cpuCollector.getDetailedCpuInfo()

    // ---- Content / playlist state ----
    /**
     * Merges the reportable playlist and live content state into [target].
     */
    fun mergeContentState(target: JSONObject): JSONObject {
        // The held playlist only matters here as present or absent: any non-null, non-empty stored
        // string counts as on.
        val holdJson = SharedPrefsHelper(context).getString("PREF_HELD_PLAYLIST")
        val playlistOn = !holdJson.isNullOrEmpty()
        // The player state is converted to JSON on every call, so the block always reflects the
        // store as it is at merge time.
        val playlistBlock = HeldPlaylist.reportableContentState(
            playerStateStore.toJson(),
            playlistOn
        )
        // Every key from the block is copied, replacing any value target already holds under the
        // same name; target is changed in place and also returned.
        for (key in playlistBlock.keys()) {
            target.put(key, playlistBlock.get(key))
        }
        return target
    }


    // ---- Compatibility shims for legacy 'info' getters (prefer the new names above). ----
    val playerVersionInfo: String @Deprecated("") get() = playerVersion
    val readCpu: JSONObject @Deprecated("") get() = detailedCpuInfo
    /**
     * The tuple keeps the CpuInfo field order: architecture, processor, core count.
     */
    val cpuInformationLegacy @Deprecated("") get() = cpuInformation.let { Triple(it.architecture, it.processor, it.coreCount) }
    /**
     * The pair is total storage first, then available storage.
     */
    val storageInfoLegacy @Deprecated("") get() = storageInfo.let { Pair(it.totalStorage, it.availableStorage) }
    /**
     * In each shim that takes a Context, that Context is unused; the instance's own context and
     * collectors are used.
     */
    @Deprecated("") fun getLastSeen(context: Context): Date? = lastSeen
    @Deprecated("") fun updateLastSeen(context: Context) = updateLastSeen()
    @Deprecated("") fun getWebViewVersion(context: Context): String = webViewVersion
    @Deprecated("") fun getPlayerVersion(context: Context): String = playerVersion
    /**
     * The triple is width, height, density in dpi, the same values the report formats under
     * device_resolution.
     */
    @Deprecated("") fun getDeviceResolution(context: Context) = deviceResolution.let { Triple(it.width, it.height, it.densityDpi) }
    @Deprecated("") fun getHardwareDetail(context: Context): JSONObject = hardwareDetails
    /**
     * The triple is total, available, used memory.
     */
    @Deprecated("") fun getMemoryInfo(context: Context) = memoryInfo.let { Triple(it.totalMemory, it.availableMemory, it.usedMemory) }
    @Deprecated("") fun getNetworkName(context: Context): String? = networkName
    /**
     * The triple is percentage, voltage, temperature, the same fields the report writes under
     * battery_information.
     */
    @Deprecated("") fun getBatteryInfo(context: Context) = batteryInfo.let { Triple(it.percentage, it.voltage, it.temperature) }
    /**
     * This shim builds the full report through the no-argument method, so it re-reads every
     * collector.
     */
    @Deprecated("") fun collectPlayerInformation(context: Context): JSONObject = collectPlayerInformation()
}
