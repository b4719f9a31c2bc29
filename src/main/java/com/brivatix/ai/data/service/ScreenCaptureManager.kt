/*
 * Turns captured screen bitmaps into the JPEG frames remote view sends, sized and compressed for
 * the current RemoteViewMode, and produces those bitmaps: from the root `screencap` command while
 * root capture works, or from an Android MediaProjection after consent.
 */
package com.brivatix.ai.data.service

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log

import com.brivatix.ai.data.projection.MediaProjectionApi
import com.brivatix.ai.data.screencapture.CaptureProcess
import com.brivatix.ai.data.screencapture.RemoteViewMode

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class ScreenCaptureManager(
    private val cacheDir: File,
    /** The mode that sizes each frame, read per frame so a resolution change applies at once. */
    private val mode: () -> RemoteViewMode,
) {
    /** Scales [bitmap] to the mode's size and encodes it as base64 JPEG; null if encoding fails. */
    fun convertBitmapToBase64(bitmap: Bitmap): String? =
        jpeg(bitmap, mode())?.let { Base64.encodeToString(it, Base64.NO_WRAP) }

    /** Scales [bitmap] to [current]'s size and encodes it as JPEG at its quality; null if encoding fails. */
    fun jpeg(bitmap: Bitmap, current: RemoteViewMode): ByteArray? {
        val (width, height) = current.dimensions(bitmap.width, bitmap.height)
        val scaled = if (width == bitmap.width && height == bitmap.height) bitmap
            else Bitmap.createScaledBitmap(bitmap, width, height, true)
        return try {
            val out = ByteArrayOutputStream()
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, current.jpegQuality, out)) return null
            out.toByteArray()
        } finally {
            if (scaled !== bitmap) scaled.recycle()
        }
    }

    /**
     * Frames from the root `screencap` command, one every [intervalMs]. The flow ends, after
     * calling [onFailure] with the reason, as soon as a capture fails.
     */
    fun rootFrames(intervalMs: Long, onFailure: suspend (String) -> Unit): Flow<Pair<Bitmap, Long>> = flow {
        val file = File(cacheDir, "remote-view.png")
        while (currentCoroutineContext().isActive) {
            val reason = withContext(Dispatchers.IO) {
                file.delete()
                try {
                    val process = ProcessBuilder("su", "-c", "screencap -p ${file.absolutePath}").start()
                    val exit = CaptureProcess.run(process, CAPTURE_TIMEOUT_MS)
                    if (exit != 0) "root capture exited with $exit"
                    else if (!file.exists() || file.length() == 0L) "root capture produced no image"
                    else null
                } catch (e: Exception) {
                    "root capture failed: ${e.javaClass.simpleName}"
                }
            }
            val bitmap = if (reason == null) BitmapFactory.decodeFile(file.absolutePath) else null
            if (bitmap == null) {
                onFailure(reason ?: "root capture image unreadable")
                return@flow
            }
            emit(bitmap to System.currentTimeMillis())
            delay(intervalMs)
        }
    }

    /**
     * Frames from a MediaProjection. [onUnusable] runs when the projection does not start (its
     * consent token is no longer valid). Only the newest frame is kept while the sender is busy.
     */
    fun projectionFrames(api: MediaProjectionApi, onUnusable: suspend () -> Unit): Flow<Pair<Bitmap, Long>> = callbackFlow {
        api.setNewScreenListener { bitmap ->
            if (trySend(bitmap to System.currentTimeMillis()).isFailure) bitmap.recycle()
        }
        withContext(Dispatchers.Main) {
            try {
                api.start()
            } catch (e: Throwable) {
                Log.e(TAG, "projection start failed", e)
            }
        }
        if (!api.isActive) {
            onUnusable()
            close()
        }
        awaitClose {
            api.setNewScreenListener(null)
            api.stop()
        }
    }.conflate()

    companion object {
        private const val TAG = "ScreenCaptureManager"
        private const val CAPTURE_TIMEOUT_MS = 5_000L
    }
}
