/*
 * Collects captured (bitmap, timestamp) pairs, encodes each bitmap to base64 and forwards it with
 * its timestamp to remoteControl as a frame.
 */
package com.brivatix.ai.data.service

import android.graphics.Bitmap
import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

internal class MqttClientServiceFrameCollector(private val service: MqttClientService) :
    FlowCollector<Pair<Bitmap, Long>> {
    override suspend fun emit(value: Pair<Bitmap, Long>) {
        val (bitmap, timestamp) = value
        Log.i(service.TAG, "bitmap received --- ${bitmap}")
        try {
            val base64 = service.screenCaptureManager.convertBitmapToBase64(bitmap)

            // When encoding returns null the frame is skipped silently, but the bitmap is still
            // recycled.
            base64?.let {
                // Frames are always sent as full frames (keyFrame = false).
                service.remoteControl.frame(it, timestamp, keyFrame = false)
            }
        } finally {
            // Runs even if encoding throws, so every bitmap's memory is released after its single
            // use.
            bitmap.recycle()
        }
    }
}
