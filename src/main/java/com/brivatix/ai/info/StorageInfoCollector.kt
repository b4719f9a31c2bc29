/*
 * Reports total and available space on the data partition through StatFs, formatted as megabyte
 * strings with two decimals.
 */
package com.brivatix.ai.info

import android.os.Environment
import android.os.StatFs

import com.brivatix.ai.data.model.StorageInfo

class StorageInfoCollector {
    companion object {
        private const val BYTES_IN_MB = 1024.0 * 1024.0
    }

    fun getStorageInfo(): StorageInfo {
        val path = Environment.getDataDirectory().path
        val stat = StatFs(path)

        val totalSpace = stat.totalBytes
        val freeSpace = stat.availableBytes

        // For example, 1073741824 bytes divided by 1048576 gives "1024.00 MB"; the decimal
        // separator follows the default locale.
        val totalSpaceFormatted = String.format("%.2f MB", totalSpace / BYTES_IN_MB)
        val freeSpaceFormatted = String.format("%.2f MB", freeSpace / BYTES_IN_MB)

        return StorageInfo(totalSpaceFormatted, freeSpaceFormatted)
    }
}
