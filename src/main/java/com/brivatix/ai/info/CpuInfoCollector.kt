/*
 * Reads the processor's description from /proc/cpuinfo and the platform, its current load from two
 * samples of the aggregate "cpu" line of /proc/stat one second apart, and per-core clock
 * frequencies from /sys/devices/system/cpu. Every file read degrades on its own: a missing or
 * unreadable file (Android 8 and later deny /proc/stat to apps) leaves its part out or at zero.
 */
package com.brivatix.ai.info

import android.os.Build
import android.util.Log

import com.brivatix.ai.data.model.CpuInfo

import java.io.File
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class CpuInfoCollector {
    companion object {
        private const val TAG = "CpuInfoCollector"
        private const val PATH_CPUINFO = "/proc/cpuinfo"
        private const val PATH_STAT = "/proc/stat"
        private const val PATH_CPU_DIR = "/sys/devices/system/cpu"
        private const val SAMPLE_INTERVAL_MS = 1000L
        /**
         * Keys naming the processor, in order of preference: ARM kernels report the SoC under
         * Hardware and the core type under Processor or "model name"; x86 uses "model name".
         */
        private val PROCESSOR_KEYS = listOf("Hardware", "model name", "Processor", "cpu model")
    }

    /**
     * Architecture from os.arch (e.g. "aarch64"), processor name from /proc/cpuinfo (else
     * Build.HARDWARE) and the number of cores available to the runtime.
     */
    fun getCpuInformation(): CpuInfo {
        val architecture = System.getProperty("os.arch")?.takeIf { it.isNotBlank() }
            ?: Build.SUPPORTED_ABIS.firstOrNull()
            ?: "unknown"
        val entries = readCpuInfoEntries()
        val processor = PROCESSOR_KEYS.firstNotNullOfOrNull { key ->
            entries.firstOrNull { it.first.equals(key, ignoreCase = true) && it.second.isNotBlank() }?.second
        } ?: Build.HARDWARE ?: "unknown"
        val cores = Runtime.getRuntime().availableProcessors()
        return CpuInfo(architecture, processor, cores)
    }

    /**
     * Device-wide CPU load in percent, two decimals, over one second; blocks for that second.
     * For example, total 10 000→10 400 jiffies with idle 8 000→8 300 gives 25.0. Returns 0.0 when
     * /proc/stat cannot be read or no time elapsed.
     */
    fun getCpuUsage(): Double {
        val first = readStat() ?: return 0.0
        try {
            Thread.sleep(SAMPLE_INTERVAL_MS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            return 0.0
        }
        val second = readStat() ?: return 0.0
        val totalDiff = second.first - first.first
        val idleDiff = second.second - first.second
        if (totalDiff <= 0) return 0.0
        val percent = (totalDiff - idleDiff).coerceAtLeast(0) * 100.0 / totalDiff
        return String.format(Locale.US, "%.2f", percent).toDouble()
    }

    /**
     * The whole of /proc/cpuinfo as JSON: the lines shared by all cores as fields of "cpuinfo",
     * each "processor" block as an object of "processors", plus core frequencies (kHz) and the
     * platform's ABI list.
     */
    fun getDetailedCpuInfo(): JSONObject {
        val info = getCpuInformation()
        val common = JSONObject()
        val processors = JSONArray()
        var current: JSONObject? = null
        for ((key, value) in readCpuInfoEntries()) {
            // Only lower-case "processor" opens a core's block; older ARM kernels also have a
            // capitalised "Processor" line naming the core type.
            if (key == "processor") {
                current = JSONObject().also { processors.put(it) }
            }
            // Lines after the last processor block (e.g. Hardware, Serial on ARM) are common ones.
            val target = if (current != null && !isCommonKey(key)) current else common
            target.put(key, value)
        }
        return JSONObject().apply {
            put("architecture", info.architecture)
            put("processor", info.processor)
            put("count_cores", info.coreCount)
            put("supported_abis", JSONArray(Build.SUPPORTED_ABIS.toList()))
            put("hardware", Build.HARDWARE)
            put("board", Build.BOARD)
            put("cpuinfo", common)
            put("processors", processors)
            put("frequencies", readFrequencies(info.coreCount))
        }
    }

    private fun isCommonKey(key: String): Boolean =
        key.equals("Hardware", ignoreCase = true) || key.equals("Revision", ignoreCase = true) ||
                key.equals("Serial", ignoreCase = true)

    /**
     * "key : value" pairs of /proc/cpuinfo in file order; lines without a colon are skipped and an
     * unreadable file gives an empty list.
     */
    private fun readCpuInfoEntries(): List<Pair<String, String>> = try {
        File(PATH_CPUINFO).readLines().mapNotNull { line ->
            val colon = line.indexOf(':')
            if (colon <= 0) null else line.substring(0, colon).trim() to line.substring(colon + 1).trim()
        }
    } catch (e: Exception) {
        Log.w(TAG, "$PATH_CPUINFO unreadable: ${e.message}")
        emptyList()
    }

    /**
     * (total, idle) jiffies from the first line of /proc/stat, where idle includes iowait; null
     * when the file cannot be read or parsed.
     */
    private fun readStat(): Pair<Long, Long>? = try {
        val line = File(PATH_STAT).bufferedReader().use { it.readLine() }
        val fields = line?.trim()?.split(Regex("\\s+"))
        if (fields == null || fields.size < 5 || fields[0] != "cpu") {
            null
        } else {
            val values = fields.drop(1).map { it.toLongOrNull() ?: 0L }
            // user nice system idle iowait irq softirq steal; guest and guest_nice are already
            // counted in user and nice, so they are left out of the total.
            val counted = values.take(8)
            val idle = counted[3] + (counted.getOrNull(4) ?: 0L)
            counted.sum() to idle
        }
    } catch (e: Exception) {
        Log.w(TAG, "$PATH_STAT unreadable: ${e.message}")
        null
    }

    private fun readFrequencies(coreCount: Int): JSONArray {
        val result = JSONArray()
        for (core in 0 until coreCount) {
            val dir = "$PATH_CPU_DIR/cpu$core/cpufreq"
            val current = readLong("$dir/scaling_cur_freq")
            val min = readLong("$dir/cpuinfo_min_freq")
            val max = readLong("$dir/cpuinfo_max_freq")
            if (current == null && min == null && max == null) continue
            result.put(JSONObject().apply {
                put("core", core)
                put("current_khz", current ?: JSONObject.NULL)
                put("min_khz", min ?: JSONObject.NULL)
                put("max_khz", max ?: JSONObject.NULL)
            })
        }
        return result
    }

    private fun readLong(path: String): Long? = try {
        File(path).readText().trim().toLongOrNull()
    } catch (e: Exception) {
        null
    }
}
