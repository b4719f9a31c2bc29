/*
 * Names the device model and measures the default display: its full physical size in pixels,
 * including any system bars, and its density in dpi.
 */
package com.brivatix.ai.info

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display

import com.brivatix.ai.data.model.DeviceResolution

class DeviceInfoCollector(private val context: Context) {
    companion object {
        private const val TAG = "DeviceInfoCollector"
    }

    /**
     * Manufacturer and model, e.g. "Amazon AFTMM"; a model that already starts with the
     * manufacturer's name is used alone ("Google Pixel 7", not "Google Google Pixel 7"). Null when
     * the platform reports no model.
     */
    fun getDeviceModel(): String? {
        val model = Build.MODEL?.trim()
        if (model.isNullOrEmpty()) return null
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        return if (manufacturer.isEmpty() || model.startsWith(manufacturer, ignoreCase = true)) {
            model
        } else {
            "$manufacturer $model"
        }
    }

    /**
     * Real metrics of the default display, read through DisplayManager so any context works;
     * falls back to the resources' metrics, which leave the system bars out.
     */
    fun getDeviceResolution(): DeviceResolution {
        val metrics = DisplayMetrics()
        try {
            val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            val display = displayManager?.getDisplay(Display.DEFAULT_DISPLAY)
            if (display != null) {
                @Suppress("DEPRECATION")
                display.getRealMetrics(metrics)
            } else {
                metrics.setTo(context.resources.displayMetrics)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Display metrics unavailable: ${e.message}")
            metrics.setTo(context.resources.displayMetrics)
        }
        return DeviceResolution(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi)
    }
}
