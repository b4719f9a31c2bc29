/*
 * Asks the device's root shell for root by running `id` through su, found by name on the PATH.
 * The answer counts as root only when the shell reports uid=0; a missing su, a refusal or any
 * error gives false.
 */
package com.brivatix.ai.utils

import android.util.Log

object RootUtil {

    private const val TAG = "RootUtil"

    /**
     * Blocks until su exits, so callers run it off the main thread. On a device with a root
     * manager this is also what raises the grant prompt.
     */
    fun requestRoot(): Boolean {
        var process: Process? = null
        return try {
            process = ProcessBuilder("su", "-c", "id")
                .redirectErrorStream(true)
                .start()
            process.outputStream.close()
            val output = process.inputStream.bufferedReader().use { it.readText() }
            val exit = process.waitFor()
            // For example "uid=0(root) gid=0(root)" gives true and "uid=2000(shell)" gives false.
            val root = exit == 0 && output.contains("uid=0")
            Log.i(TAG, "root ${if (root) "granted" else "not available"}")
            root
        } catch (e: Exception) {
            Log.i(TAG, "no su: ${e.message}")
            process?.destroy()
            false
        }
    }
}
