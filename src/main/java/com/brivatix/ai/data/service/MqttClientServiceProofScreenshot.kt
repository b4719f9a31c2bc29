/*
 * Proof screenshots for the back end: `capture_proof_screenshot` takes one picture of the screen
 * now, `proof_screenshot_schedule` one every `interval` minutes until `ends_at`. The picture comes
 * from root capture, else from the screen capture the user granted (one consent serves one
 * capture), and goes as JPEG to player/screenshot (ApiService.uploadProofScreenshot) in the form
 * DiagnosticLogUploader uses for player-diagnostics/upload: the player code, the reason
 * (`requested` or `interval`) and the file.
 */
package com.brivatix.ai.data.service

import android.graphics.Bitmap
import android.util.Log
import com.brivatix.ai.data.pop.ContentPopQueue
import com.brivatix.ai.data.repository.Repository
import com.brivatix.ai.data.screencapture.RemoteViewMode
import com.brivatix.ai.utils.LogLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Takes one screenshot and uploads it. */
internal suspend fun MqttClientService.uploadProofScreenshot(reason: String) {
    val bitmap = captureScreenshot()
    if (bitmap == null) {
        logManager.addLog("player_logs", "Proof screenshot: no screen capture (needs root or Android screen capture permission)", LogLevel.WARNING, "")
        return
    }
    val jpeg = try {
        screenCaptureManager.jpeg(bitmap, RemoteViewMode.HIGH)
    } finally {
        bitmap.recycle()
    } ?: return
    val parts = listOf(
        MultipartBody.Part.createFormData("player_code", playerCode()),
        MultipartBody.Part.createFormData("reason", reason),
        MultipartBody.Part.createFormData("file", "proof.jpg", jpeg.toRequestBody("image/jpeg".toMediaType())),
    )
    withContext(Dispatchers.IO) {
        try {
            val code = Repository.apiService.uploadProofScreenshot(parts).execute().code()
            if (code == 200 || code == 201) Log.i(TAG, "proof screenshot uploaded (${jpeg.size / 1024} KB)")
            else Log.w(TAG, "proof screenshot upload failed: HTTP $code")
        } catch (e: Exception) {
            Log.w(TAG, "proof screenshot upload error: ${e.message}")
        }
    }
}

/** One screenshot every [minutes] until the schedule's `ends_at` (ISO-8601 UTC; none: no end). */
internal suspend fun MqttClientService.proofScreenshotSchedule(minutes: Int, data: JSONObject) {
    val until = ContentPopQueue.parseIsoUtc(data.optString("ends_at"))
    while (true) {
        delay(minutes * 60_000L)
        if (until != null && System.currentTimeMillis() >= until) return
        uploadProofScreenshot("interval")
    }
}

/** The screen from root capture, else from the granted projection's first frame; null without either. */
private suspend fun MqttClientService.captureScreenshot(): Bitmap? {
    if (rooted && !rootCaptureFailed) {
        screenCaptureManager.rootFrames(0L) { reason ->
            rootCaptureFailed = true
            Log.w(TAG, "Proof screenshot: $reason")
        }.firstOrNull()?.let { return it.first }
    }
    val api = mediaProjectionApi
    if (api == null || projectionTokenUsed) return null
    projectionTokenUsed = true
    return withTimeoutOrNull(10_000L) { screenCaptureManager.projectionFrames(api) {}.firstOrNull()?.first }
}
