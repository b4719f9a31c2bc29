/*
 * Builds a text file from device details and the logcat buffer and posts it as a multipart form to
 * the diagnostics API. upload checks the identity, calls collect, then runs the request
 * synchronously, so it blocks the caller. Every failure comes back as a Result with ok set to
 * false instead of being thrown. collect caps the file at 8 MiB by dropping the oldest log bytes.
 */
package com.brivatix.ai.data.diagnostics

import android.os.Build
import android.util.Log
import com.brivatix.ai.data.repository.Repository
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DiagnosticLogUploader {
    private const val TAG = "DiagnosticLogUploader"
    private const val MAX_BYTES = 8 * 1024 * 1024
    private val TEXT = "text/plain".toMediaType()

    data class Result(val ok: Boolean, val message: String)

    private fun collect(): ByteArray {
        val header = "Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} " +
            "(SDK ${Build.VERSION.SDK_INT})\nCollected: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())}\n\n"
        val snapshot = "Vistaboard Android player 1.0.31 (31)\n$header"
            .toByteArray()
        // Merging stderr into stdout lets a single read drain both streams, so logcat cannot stall
        // on a full error pipe.
        val process = ProcessBuilder("logcat", "-d", "-v", "threadtime").redirectErrorStream(true).start()
        val logcat = process.inputStream.use { it.readBytes() }
        // The exit status is ignored; whatever was read is uploaded.
        runCatching { process.waitFor() }
        // Keep the newest log lines so that header and log together fit in MAX_BYTES.
        val logBudget = MAX_BYTES - snapshot.size
        // Example: a 9,000,000-byte dump with a 200-byte header keeps its last 8,388,408 bytes, so
        // the first kept line may be cut.
        val boundedLogcat = if (logcat.size > logBudget) logcat.copyOfRange(logcat.size - logBudget, logcat.size) else logcat
        return snapshot + boundedLogcat
    }

    fun upload(playerCode: String, macAddress: String, reason: String = "manual"): Result {
        // A blank identity fails at once, without reading logcat.
        if (playerCode.isBlank() || macAddress.isBlank()) return Result(false, "player identity unavailable")
        val bytes = try { collect() } catch (e: Exception) {
            Log.e(TAG, "could not read the log", e)
            return Result(false, "could not read the log: ${e.message}")
        }
        val parts = listOf(
            MultipartBody.Part.createFormData("player_code", playerCode),
            MultipartBody.Part.createFormData("mac_address", macAddress),
            MultipartBody.Part.createFormData("reason", reason),
            MultipartBody.Part.createFormData("file", "vistaboard_debug.log", bytes.toRequestBody(TEXT)))
        return try {
            val code = Repository.apiService.uploadDiagnosticLog(parts).execute().code()
            // Only 200 and 201 count as success; sizes are reported in whole KB, rounded down.
            if (code == 200 || code == 201) {
                Log.i(TAG, "diagnostic log uploaded (${bytes.size / 1024} KB)"); Result(true, "uploaded ${bytes.size / 1024} KB")
            } else { Log.w(TAG, "diagnostic log upload failed: HTTP $code"); Result(false, "HTTP $code") }
        } catch (e: Exception) { Log.w(TAG, "diagnostic log upload error: ${e.message}"); Result(false, e.message ?: e.javaClass.simpleName) }
    }
}
