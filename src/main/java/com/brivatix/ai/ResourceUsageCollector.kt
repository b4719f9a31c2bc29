/*
 * Gathers a snapshot of device resource use (memory, device-wide network traffic, data-partition
 * disk space, CPU load, uptimes, battery and thermal-zone temperature) and serializes it as a
 * "resource_usage" JSON message. Construction registers a ConnectivityManager callback that keeps
 * running connected and disconnected totals in instance fields, so cleanup must be called to
 * unregister it when the collector is discarded. collectUsageJson is the single entry point: it
 * calls each reader in turn, each wrapped so a failure becomes zero or null, then nests the
 * results under "resourceUsage". CPU load is measured by sampling /proc/stat twice one second
 * apart, so every collection blocks its caller for about a second.
 */
package com.brivatix.ai

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.util.Log

import com.brivatix.ai.data.mqtt.MqttClientHelper

import java.io.BufferedReader
import java.io.FileReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * The constructor context is used for the connectivity and activity services, while battery
 * readings use the context passed to collectUsageJson instead.
 */
class ResourceUsageCollector(private val context: Context) {
    private var mqttClientService: MqttClientHelper? = null

    // MQTT connectivity tracking
    private var successfulRequests = 0
    private var failedRequests = 0
    private var totalRequests = 0
    /**
     * connectedStartTime and totalConnectedTime are wall-clock milliseconds read by
     * getTimeConnectedPercent, which adds the open interval since connectedStartTime while
     * isMqttConnected is true.
     */
    private var connectedStartTime = 0L
    private var totalConnectedTime = 0L
    /**
     * Set once at construction, so app uptime and the connected percentage are measured over this
     * collector's lifetime rather than the process's.
     */
    private var appStartTime = 0L
    private var isMqttConnected = false

    // Network connectivity tracking
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var isConnected = false
    /**
     * connectedTime and disconnectedTime accumulate milliseconds between network callback events,
     * and lastUpdateTime marks the previous event so each callback adds only the interval since
     * then.
     */
    private var connectedTime = 0L
    private var disconnectedTime = 0L
    private var lastUpdateTime = 0L
    private var successRequests: Int = 0
    /**
     * Set after the first failed temperature read and never cleared, so getDeviceTemperature stops
     * touching sysfs for the rest of this instance's life.
     */
    private var temperatureUnavailable = false

    init {
        // Both clocks start at construction, so the first network callback measures its interval
        // from here.
        appStartTime = System.currentTimeMillis()
        lastUpdateTime = System.currentTimeMillis()
        // Fetched once; after cleanup sets it to null, checkNetworkState reports false and no
        // further callbacks are registered.
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Register network callback
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            // The time since the previous event is credited to connectedTime, then lastUpdateTime
            // advances so the same interval is never counted twice. For example, an event 6 000 ms
            // after lastUpdateTime adds 6 000.
            override fun onAvailable(network: Network) {
                try {
                    isConnected = true
                    connectedTime += System.currentTimeMillis() - lastUpdateTime
                    lastUpdateTime = System.currentTimeMillis()
                } catch (e: Exception) {
                    Log.e("ResourceUsageCollector", "Error in onAvailable callback: ${e.message}", e)
                }
            }

            // Mirrors onAvailable but credits the elapsed interval to disconnectedTime.
            override fun onLost(network: Network) {
                try {
                    isConnected = false
                    disconnectedTime += System.currentTimeMillis() - lastUpdateTime
                    lastUpdateTime = System.currentTimeMillis()
                } catch (e: Exception) {
                    Log.e("ResourceUsageCollector", "Error in onLost callback: ${e.message}", e)
                }
            }
        }

        // Register callback based on API level
        try {
            // From API 24 the callback follows the system default network. Older levels register a
            // request matching any network with internet capability, so there the callback can
            // fire for more than one network.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                networkCallback?.let { callback ->
                    connectivityManager?.registerDefaultNetworkCallback(callback)
                }
            } else {
                val builder = NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                networkCallback?.let { callback ->
                    connectivityManager?.registerNetworkCallback(builder.build(), callback)
                }
            }

            // Check initial network state
            isConnected = checkNetworkState()
        } catch (e: Throwable) {
            // Catching Throwable keeps the collector usable after a failed registration. In that
            // case isConnected comes only from this one-off poll and is not updated by callbacks.
            Log.e("ResourceUsageCollector", "Failed to register network callback: ${e.message}", e)

            // Fall back to checking current state
            isConnected = checkNetworkState()
        }
    }
    /**
     * Returns true only when the active network reports internet capability (API 23+) or, on older
     * levels, when activeNetworkInfo says it is connected. A null manager, no active network or
     * any thrown error yields false.
     */
    private fun checkNetworkState(): Boolean {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = connectivityManager?.activeNetwork
                val capabilities = connectivityManager?.getNetworkCapabilities(network)
                return capabilities != null && capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                )
            } else {
                connectivityManager?.activeNetworkInfo?.let {
                    return it.isConnected
                }
            }
        } catch (e: Throwable) {
            // If we can't determine network state, assume we're disconnected
        }
        return false
    }
    /**
     * Builds the local request counters and connected percentage under the same snake_case keys
     * that collectUsageJson reads from the MQTT helper's stats.
     */
    private fun getConnectivityData(): Map<String, @JvmSuppressWildcards Any> {
        return mapOf(
            "success_requests" to successfulRequests,
            "failed_requests" to failedRequests,
            "time_connected_percent" to getTimeConnectedPercent()
        )
    }
    /**
     * Unregisters and drops the callback and manager. Because both fields are then null, a repeat
     * call does nothing. An exception from unregistering, such as when registration had failed in
     * init, is logged rather than thrown.
     */
    fun cleanup() {
        networkCallback?.let { callback ->
            try {
                connectivityManager?.unregisterNetworkCallback(callback)
                Log.d("ResourceUsageCollector", "Network callback unregistered")
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Failed to unregister network callback: ${e.message}", e)
            }
        }
        networkCallback = null
        connectivityManager = null
    }
    /**
     * Parses the aggregate "cpu" line, the first line of /proc/stat, whose fields after the label
     * are cumulative jiffies for user, nice, system, idle, iowait, irq, softirq, steal, guest and
     * guest_nice. The returned totals grow since boot and mean something only as a difference
     * between two reads.
     */
    private fun getCpuStats(): Map<String, Long>? {
        val stats = mutableMapOf<String, Long>()

        try {
            // Read first line of /proc/stat
            val reader = BufferedReader(FileReader("/proc/stat"))
            val cpuStatLine = reader.readLine()
            reader.close()

            // Log CPU stat line for debugging
            Log.d("CPU Stats", "Raw CPU Stat Line: $cpuStatLine")

            // Parse the CPU stat line
            val cpuStatParts = cpuStatLine.trim().split("\\s+".toRegex())

            // Basic validation
            if (cpuStatParts.size < 10) {
                // Fewer than ten tokens (the label plus nine counters) yields null, which
                // getCpuUsage turns into a zero result. A non-numeric counter is read as 0 below
                // instead of failing.
                Log.e("CPU Stats", "Insufficient data in /proc/stat")
                return null
            }

            // Calculate time values using parts from the stat line
            val userTime = cpuStatParts[1].toLongOrNull() ?: 0
            val niceTime = cpuStatParts[2].toLongOrNull() ?: 0
            val systemTime = cpuStatParts[3].toLongOrNull() ?: 0
            val idleTime = cpuStatParts[4].toLongOrNull() ?: 0
            val ioWaitTime = cpuStatParts[5].toLongOrNull() ?: 0
            val irqTime = cpuStatParts[6].toLongOrNull() ?: 0
            val softIrqTime = cpuStatParts[7].toLongOrNull() ?: 0
            val stealTime = cpuStatParts[8].toLongOrNull() ?: 0
            val guestTime = cpuStatParts[9].toLongOrNull() ?: 0
            // Read with getOrNull because the size check only guarantees indexes through 9.
            val guestNiceTime = cpuStatParts.getOrNull(10)?.toLongOrNull() ?: 0

            // Calculate total time and used time
            val totalTime = userTime + niceTime + systemTime + idleTime + ioWaitTime +
                    irqTime + softIrqTime + stealTime + guestTime + guestNiceTime
            // Only idle is excluded from used, so iowait counts as busy time. For example, user
            // 500, system 200, idle 3000 and all else 0 give total 3700 and used 700.
            val usedTime = totalTime - idleTime

            // Log detailed time information
            Log.d("CPU Stats", "User Time: $userTime, Nice Time: $niceTime, System Time: $systemTime, Idle Time: $idleTime")
            Log.d("CPU Stats", "Total Time: $totalTime")
            Log.d("CPU Stats", "Final CPU Stats - Total: $totalTime, Idle: $idleTime, Used: $usedTime")

            // Store results
            stats["total"] = totalTime
            stats["idle"] = idleTime
            stats["used"] = usedTime

            return stats
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("CPU Stats", "Error reading CPU stats: ${e.message}")
            return null
        }
    }
    /**
     * Takes two snapshots one second apart and returns (idleDelta, usedDelta) in jiffies, so the
     * result reflects load during that second only. For example, total 10 000→10 400 and idle 8
     * 000→8 300 give (300, 100). A failed read or an interrupt returns (0, 0), which
     * getCpuInformation reports as 0%.
     */
    private fun getCpuUsage(): Pair<Long, Long> {
        return try {
            // Get initial CPU statistics
            val firstSample = getCpuStats() ?: return Pair(0L, 0L)

            // Wait to get more accurate measurement
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                Log.e("ResourceUsageCollector", "Thread interrupted during CPU measurement: ${e.message}", e)
                // Restores the interrupt flag that catching InterruptedException cleared, so code
                // further up still sees that the thread was interrupted.
                Thread.currentThread().interrupt()
                return Pair(0L, 0L)
            }

            // Get second CPU statistics
            val secondSample = getCpuStats() ?: return Pair(0L, 0L)

            val totalDiff = try {
                (secondSample["total"] ?: 0L) - (firstSample["total"] ?: 0L)
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error calculating total time: ${e.message}", e)
                0L
            }

            val idleDiff = try {
                (secondSample["idle"] ?: 0L) - (firstSample["idle"] ?: 0L)
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error calculating idle time: ${e.message}", e)
                0L
            }

            // Deriving used from the two deltas matches the stored "used" values, since each
            // snapshot already has used = total − idle.
            val usedDiff = totalDiff - idleDiff

            // Return idle and used times
            Pair(idleDiff, usedDiff)
        } catch (e: Exception) {
            Log.e("ResourceUsageCollector", "Error in getCpuUsage: ${e.message}", e)
            Pair(0L, 0L)
        }
    }
    /**
     * Creates a new SimpleDateFormat on each call. The zone is set to UTC, so the fields match the
     * literal 'Z' text.
     */
    private fun getCurrentTimestamp(): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.format(Date())
    }
    /**
     * Returns (available, used) in KB for the data partition. availableBlocks counts only blocks
     * available to apps, so used = total − available also includes reserved blocks. For example,
     * 4096-byte blocks with 1 000 000 total and 250 000 available give (1 000 000, 3 000 000).
     */
    private fun getDiskUsage(): Pair<Long, Long> {
        return try {
            val stat = StatFs(Environment.getDataDirectory().path)
            val blockSize = stat.blockSizeLong
            val totalBlocks = stat.blockCountLong
            val availableBlocks = stat.availableBlocksLong

            // Calculate disk usage in KB
            val totalSpace = totalBlocks * blockSize / 1024
            val availableSpace = availableBlocks * blockSize / 1024
            val usedSpace = totalSpace - availableSpace

            Pair(
                first = availableSpace,
                second = usedSpace
            )
        } catch (e: Exception) {
            Log.e("ResourceUsageCollector", "Error in getDiskUsage: ${e.message}", e)
            Pair(
                first = 0L,
                second = 0L
            )
        }
    }
    /**
     * Returns system-wide (availableMB, usedMB) from ActivityManager.MemoryInfo. Each figure is
     * truncated to whole MiB before subtracting. For example, totalMem 3 999 999 999 gives 3814
     * and availMem 1 500 000 000 gives 1430, so used is 2384.
     */
    private fun getMemoryUsage(): Pair<Int, Int> {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return Pair(
                first = 0,
                second = 0
            )
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)

            val availableMemoryMB = (memoryInfo.availMem / 1024 / 1024).toInt()
            val totalMemoryMB = (memoryInfo.totalMem / 1024 / 1024).toInt()
            val usedMemoryMB = totalMemoryMB - availableMemoryMB

            Pair(
                first = availableMemoryMB,
                second = usedMemoryMB
            )
        } catch (e: Exception) {
            Log.e("ResourceUsageCollector", "Error in getMemoryUsage: ${e.message}", e)
            Pair(
                first = 0,
                second = 0
            )
        }
    }
    /**
     * Returns (inKB, outKB) from device-wide TrafficStats counters, which are cumulative across
     * all interfaces since boot. They therefore grow between reports and are not per-interval
     * rates. UNSUPPORTED results are reported as 0.
     */
    private fun getNetworkTraffic(): Pair<Long, Long> {
        return try {
            // Get received and transmitted bytes
            val receivedBytes = TrafficStats.getTotalRxBytes()
            val transmittedBytes = TrafficStats.getTotalTxBytes()

            // Convert bytes to KB and handle potential error from TrafficStats
            val receivedKB = if (receivedBytes != TrafficStats.UNSUPPORTED.toLong())
                receivedBytes / 1024 else 0L
            val transmittedKB = if (transmittedBytes != TrafficStats.UNSUPPORTED.toLong())
                transmittedBytes / 1024 else 0L

            Pair(
                first = receivedKB,
                second = transmittedKB
            )
        } catch (e: Exception) {
            Log.e("ResourceUsageCollector", "Error in getNetworkTraffic: ${e.message}", e)
            Pair(
                first = 0L,
                second = 0L
            )
        }
    }
    /**
     * Blocks for about a second because of CPU sampling, so it must run off the main thread. Each
     * reader has its own try, so one failure zeros only its field. The inner and outer fallbacks
     * still return a JSON string containing "action" in every case.
     */
    fun collectUsageJson(context: Context, mqttClientHelper: MqttClientHelper): String {
        return try {
            // Safe timestamp retrieval
            val timestamp = try {
                getCurrentTimestamp()
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error getting timestamp: ${e.message}", e)
                ""
            }

            // Collect memory usage
            val memoryUsage = try {
                getMemoryUsage()
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error getting memory usage: ${e.message}", e)
                Pair(first = 0, second = 0)
            }

            // Collect network traffic
            val networkTraffic = try {
                getNetworkTraffic()
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error getting network traffic: ${e.message}", e)
                Pair(first = 0L, second = 0L)
            }

            // Collect disk usage
            val diskUsage = try {
                getDiskUsage()
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error getting disk usage: ${e.message}", e)
                Pair(first = 0L, second = 0L)
            }

            // Collect CPU usage
            val cpuUsage = try {
                // Yields (idlePercent, usedPercent) after the one-second sample.
                getCpuInformation()
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error getting CPU stats: ${e.message}", e)
                Pair(first = 0, second = 0)
            }

            // Collect system uptime
            val systemUptime = try {
                getSystemUptime()
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error getting system uptime: ${e.message}", e)
                0L
            }

            // Collect app uptime
            val appUptime = try {
                (System.currentTimeMillis() - getAppStartTime()) / 1000
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error getting app uptime: ${e.message}", e)
                0L
            }

            // Collect battery info
            val batteryInfo = try {
                getBatteryInfo(context)
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error getting battery info: ${e.message}", e)
                // A null charge value is written as 0 in the battery object below.
                Pair(first = null, second = 0)
            }

            // Collect device temperature
            val deviceTemperature = try {
                getDeviceTemperature()
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error getting temperature: ${e.message}", e)
                null
            }

            // Collect MQTT stats
            val mqttStats = try {
                // Connectivity figures come from the helper argument rather than this class's own
                // counters. Any missing key becomes 0 when copied below.
                mqttClientHelper.mqttStats
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error getting MQTT stats: ${e.message}", e)
                mapOf(
                    "success_requests" to 0,
                    "failed_requests" to 0,
                    "time_connected_percent" to 0
                )
            }

            // Create connectivity JSON
            val connectivityJson = try {
                // The helper's snake_case keys are renamed to camelCase in the output.
                JSONObject().apply {
                    put("successRequests", mqttStats["success_requests"] ?: 0)
                    put("failedRequests", mqttStats["failed_requests"] ?: 0)
                    put("timeConnectedPercent", mqttStats["time_connected_percent"] ?: 0)
                }
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error creating connectivity JSON: ${e.message}", e)
                JSONObject().apply {
                    put("successRequests", 0)
                    put("failedRequests", 0)
                    put("timeConnectedPercent", 0)
                }
            }

            // Create main JSON object
            val resourceData = try {
                // Units differ by section: memory in MB, traffic and disk in KB, CPU in whole
                // percent and uptimes in seconds. "time_charging" carries whatever getBatteryInfo
                // put first, either minutes or the raw charge counter.
                JSONObject().apply {
                    // Memory information
                    put("memory", JSONObject().apply {
                        put("free", memoryUsage.first)
                        put("used", memoryUsage.second)
                    })

                    // Network traffic information
                    put("networkTraffic", JSONObject().apply {
                        put("inKB", networkTraffic.first)
                        put("outKB", networkTraffic.second)
                    })

                    // Connectivity information
                    put("connectivity", connectivityJson)

                    // Disk information
                    put("disk", JSONObject().apply {
                        put("free", diskUsage.first)
                        put("used", diskUsage.second)
                    })

                    // CPU information
                    put("cpu", JSONObject().apply {
                        put("idlePercent", cpuUsage.first)
                        put("usedPercent", cpuUsage.second)
                    })

                    // Uptime information
                    put("uptime", JSONObject().apply {
                        put("system", systemUptime)
                        put("app", appUptime)
                    })

                    // Battery information
                    put("battery", JSONObject().apply {
                        put("time_charging", batteryInfo.first ?: 0)
                        put("level", batteryInfo.second)
                    })

                    // Temperature information
                    put("temperature", JSONObject().apply {
                        // JSONObject.NULL is used because org.json's put with a null value removes
                        // the key, and this way "value" is always present.
                        if (deviceTemperature != null) put("value", deviceTemperature) else put("value", JSONObject.NULL)
                    })
                }
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error creating resource usage JSON: ${e.message}", e)
                JSONObject()
            }

            // Build final JSON
            try {
                // Wraps the payload with the action name and timestamp to form the final message
                // envelope.
                JSONObject().apply {
                    put("action", "resource_usage")
                    put("timestamp", timestamp)
                    put("resourceUsage", resourceData)
                }.toString()
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error creating final JSON: ${e.message}", e)
                "{\"action\":\"resource_usage\",\"error\":\"Failed to collect data\"}"
            }
        } catch (e: Exception) {
            Log.e("ResourceUsageCollector", "Fatal error in collectUsageJson: ${e.message}", e)
            "{\"action\":\"resource_usage\",\"error\":\"Fatal error occurred\"}"
        }
    }
    /**
     * Wall-clock milliseconds at construction, not at process start.
     */
    fun getAppStartTime(): Long {
        return appStartTime
    }
    /**
     * getIntProperty reports an unsupported property as Int.MIN_VALUE, so the same sentinel is
     * used for caught exceptions, and both cases are handled alike. Returns (minutes, charge
     * counter or null; level percent), with level 0 when it cannot be read.
     */
    @SuppressLint("MissingPermission")
    fun getBatteryInfo(context: Context): Pair<Int?, Int> {
        return try {
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return Pair(first = null, second = 0)

            // Get battery level with error handling
            val batteryLevel = try {
                batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error getting battery level: ${e.message}", e)
                0
            }

            // Get charge counter and current with error handling
            val chargeCounter = try {
                batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error getting charge counter: ${e.message}", e)
                Int.MIN_VALUE
            }

            val current = try {
                batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error getting current: ${e.message}", e)
                Int.MIN_VALUE
            }

            // Calculate time remaining if all values are valid
            if (chargeCounter != Int.MIN_VALUE && current != Int.MIN_VALUE && current != 0) {
                try {
                    // Charge counter in µAh divided by current in µA gives hours, and multiplying
                    // by 60 gives minutes. For example, 3 000 000 / 1 500 000 × 60 = 120. The
                    // result takes the sign of current. The current != 0 guard avoids an infinite
                    // quotient, which toInt would clamp to Int.MAX_VALUE.
                    val batteryMinutes = (chargeCounter.toFloat() / current * 60).toInt()
                    return Pair(first = batteryMinutes, second = batteryLevel)
                } catch (e: Exception) {
                    Log.e("ResourceUsageCollector", "Error calculating battery time: ${e.message}", e)
                }
            }

            // Fall back to the raw charge counter, or null if it is unavailable
            Pair(
                first = if (chargeCounter == Int.MIN_VALUE) null else chargeCounter,
                second = batteryLevel
            )
        } catch (e: Exception) {
            Log.e("ResourceUsageCollector", "Error in getBatteryInfo: ${e.message}", e)
            Pair(first = null, second = 0)
        }
    }
    /**
     * Converts the jiffy deltas from getCpuUsage into integer percentages. Integer division
     * truncates each one, so the two can sum below 100. For example, idle 300 and used 100 give 75
     * and 25, while idle 1 and used 2 give 33 and 66.
     */
    fun getCpuInformation(): Pair<Int, Int> {
        return try {
            // Get CPU usage with error handling
            val cpuUsage = try {
                getCpuUsage()
            } catch (e: Exception) {
                Log.e("ResourceUsageCollector", "Error getting CPU usage: ${e.message}", e)
                Pair(
                    first = 0L,
                    second = 0L
                )
            }

            val idle = cpuUsage.first
            val used = cpuUsage.second
            // Total is zero when sampling failed or no ticks elapsed, in which case both
            // percentages are 0.
            val total = idle + used

            // Calculate percentages with safe division
            val usedPercent = if (total > 0) {
                try {
                    (used * 100 / total).toInt()
                } catch (e: Exception) {
                    Log.e("ResourceUsageCollector", "Error calculating used percent: ${e.message}", e)
                    0
                }
            } else {
                0
            }

            val idlePercent = if (total > 0) {
                try {
                    (idle * 100 / total).toInt()
                } catch (e: Exception) {
                    Log.e("ResourceUsageCollector", "Error calculating idle percent: ${e.message}", e)
                    0
                }
            } else {
                0
            }

            // Log information for debugging
            Log.d("CPU Info", "Idle Time: $idle, Used Time: $used")
            Log.d("CPU Info", "Idle Percent: $idlePercent, Used Percent: $usedPercent")

            Pair(
                first = idlePercent,
                second = usedPercent
            )
        } catch (e: Exception) {
            Log.e("ResourceUsageCollector", "Fatal error in getCpuInformation: ${e.message}", e)
            Pair(
                first = 0,
                second = 0
            )
        }
    }
    /**
     * Reads thermal zone 0, which reports millidegrees Celsius, so "42500" becomes 42.5. Any
     * failure (missing file, denied access, unparsable text) sets temperatureUnavailable, so later
     * calls return null immediately.
     */
    fun getDeviceTemperature(): Float? {
        if (temperatureUnavailable) return null

        return try {
            val temperatureFile = "/sys/class/thermal/thermal_zone0/temp"
            val reader = BufferedReader(FileReader(temperatureFile))
            val temperature = try {
                val temperatureString = reader.readLine()
                temperatureString.toFloat() / 1000
            } finally {
                reader.close()
            }
            temperature
        } catch (e: Exception) {
            temperatureUnavailable = true // mark as unavailable to skip future attempts
            Log.w("Temperature", "Temperature reading unavailable (SELinux or hardware): ${e.message}")
            null
        }
    }
    /**
     * elapsedRealtime includes time spent in deep sleep, so this is seconds since boot.
     */
    fun getSystemUptime(): Long {
        return SystemClock.elapsedRealtime() / 1000
    }
    /**
     * Returns the share of time since appStartTime spent connected, truncated toward zero. For
     * example, started 100 000 ms ago with 30 000 ms banked and connected for the last 20 000 ms
     * gives 50.
     */
    fun getTimeConnectedPercent(): Int {
        val currentTime = System.currentTimeMillis()
        var actualConnectedTime = totalConnectedTime

        // If currently connected, add the time since last connection
        if (isMqttConnected) {
            actualConnectedTime += (currentTime - connectedStartTime)
        }

        // Calculate percentage of time since app start that we were connected
        val totalTimeSinceStart = currentTime - appStartTime
        return if (totalTimeSinceStart > 0) {
            ((actualConnectedTime.toDouble() / totalTimeSinceStart) * 100).toInt()
        } else {
            0
        }
    }
    /**
     * Both handlers also bump totalRequests, keeping it equal to successes plus failures.
     */
    fun onRequestFailure() {
        failedRequests++
        totalRequests++
    }
    fun onRequestSuccess() {
        successfulRequests++
        totalRequests++
    }
}
