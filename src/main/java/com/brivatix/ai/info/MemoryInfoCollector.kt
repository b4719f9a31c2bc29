/*
 * Reports system memory from ActivityManager.MemoryInfo in whole megabytes, falling back to the
 * MemTotal and MemAvailable lines of /proc/meminfo when the platform reports no total. getRAMInfo
 * gives the installed RAM as a text such as "3.81 GB".
 */
package com.brivatix.ai.info

import android.app.ActivityManager
import android.content.Context
import android.util.Log

import com.brivatix.ai.data.model.MemoryInfo

import java.io.File
import java.util.Locale

class MemoryInfoCollector(private val context: Context) {
    companion object {
        private const val TAG = "MemoryInfoCollector"
        private const val PATH_MEMINFO = "/proc/meminfo"
        private const val BYTES_IN_MB = 1024L * 1024L
        private const val BYTES_IN_GB = 1024.0 * 1024.0 * 1024.0
    }

    /**
     * Total, available and used memory in MB; used is total minus available. All zero when neither
     * source can be read.
     */
    fun getMemoryInfo(): MemoryInfo {
        val (total, available) = readBytes() ?: return MemoryInfo(0L, 0L, 0L)
        val totalMb = total / BYTES_IN_MB
        val availableMb = available / BYTES_IN_MB
        return MemoryInfo(totalMb, availableMb, (totalMb - availableMb).coerceAtLeast(0L))
    }

    /**
     * Installed RAM with two decimals in GB, e.g. 4 091 904 000 bytes give "3.81 GB"; "Unknown"
     * when it cannot be read.
     */
    fun getRAMInfo(): String {
        val total = readBytes()?.first ?: return "Unknown"
        return String.format(Locale.US, "%.2f GB", total / BYTES_IN_GB)
    }

    /** (total, available) bytes, or null. */
    private fun readBytes(): Pair<Long, Long>? {
        try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (activityManager != null) {
                val info = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(info)
                if (info.totalMem > 0) return info.totalMem to info.availMem
            }
        } catch (e: Exception) {
            Log.w(TAG, "ActivityManager memory info unavailable: ${e.message}")
        }
        return readProcMeminfo()
    }

    /**
     * /proc/meminfo values are in kB; MemAvailable is missing on kernels before 3.14, where
     * MemFree is used instead.
     */
    private fun readProcMeminfo(): Pair<Long, Long>? = try {
        val values = File(PATH_MEMINFO).readLines().mapNotNull { line ->
            val parts = line.split(Regex("[:\\s]+"))
            parts.getOrNull(1)?.toLongOrNull()?.let { parts[0] to it * 1024L }
        }.toMap()
        values["MemTotal"]?.let { total -> total to (values["MemAvailable"] ?: values["MemFree"] ?: 0L) }
    } catch (e: Exception) {
        Log.w(TAG, "$PATH_MEMINFO unreadable: ${e.message}")
        null
    }
}
