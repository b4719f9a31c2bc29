/*
 * Lists the device's cameras through Camera2's CameraManager and hands one line per camera to the
 * caller, synchronously and in camera id order: its id, which way it faces and the sensor's
 * active pixel size. A device without cameras or without the camera service gives no lines.
 */
package com.brivatix.ai.info

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Log

class CameraInfoCollector(private val context: Context) {
    companion object {
        private const val TAG = "CameraInfoCollector"
    }

    /**
     * For example "Camera 0: facing=back, resolution=4032x3024". A camera whose characteristics
     * cannot be read is reported with its id and the error message.
     */
    fun getCameraDetails(callback: (String) -> Unit) {
        val cameraManager = try {
            context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
        } catch (e: Exception) {
            null
        }
        if (cameraManager == null) {
            Log.i(TAG, "No camera service")
            return
        }
        val ids = try {
            cameraManager.cameraIdList
        } catch (e: Exception) {
            Log.w(TAG, "Camera list unavailable: ${e.message}")
            return
        }
        for (id in ids) {
            val line = try {
                val characteristics = cameraManager.getCameraCharacteristics(id)
                val facing = when (characteristics.get(CameraCharacteristics.LENS_FACING)) {
                    CameraCharacteristics.LENS_FACING_FRONT -> "front"
                    CameraCharacteristics.LENS_FACING_BACK -> "back"
                    CameraCharacteristics.LENS_FACING_EXTERNAL -> "external"
                    else -> "unknown"
                }
                val size = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
                val resolution = size?.let { "${it.width()}x${it.height()}" } ?: "unknown"
                "Camera $id: facing=$facing, resolution=$resolution"
            } catch (e: Exception) {
                "Camera $id: unavailable (${e.message})"
            }
            callback(line)
        }
    }
}
