/*
 * Reads the sticky battery-changed broadcast on each call and turns its raw integer extras into a
 * BatteryInfo of percent, volts and degrees Celsius, each rounded to two decimals by formatting
 * and reparsing.
 */
package com.brivatix.ai.info

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.brivatix.ai.data.model.BatteryInfo
import java.util.Locale

/**
 * Collector for battery state information.
 *
 * Reads current battery level, voltage, and temperature from Android system.
 */
class BatteryInfoCollector(private val context: Context) {

    /**
     * Collects current battery information.
     *
     * Returns percentage (0-100), voltage (V), and temperature (°C).
     * Returns zeros if the battery status is unavailable.
     *
     * @return BatteryInfo with current battery state.
     */
    fun getBatteryInfo(): BatteryInfo {
        // With a null receiver this only returns the last sticky broadcast and registers nothing,
        // so there is nothing to unregister later.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (intent == null) return BatteryInfo(0f, 0f, 0f)

        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
        val temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)
        // Level is scaled to a percentage, e.g. level 57 with scale 100 gives 57.0; a missing or
        // zero scale yields 0 and avoids dividing by zero.
        val percent = if (scale > 0) formatFloat((level.toFloat() / scale) * 100, "%.2f") else 0f
        // The voltage extra is in millivolts, so 4123 becomes 4.12.
        val volts = formatFloat(voltage.toFloat() / 1000, "%.2f")
        // The temperature extra is in tenths of a degree, so 253 becomes 25.3.
        val tempC = formatFloat(temp.toFloat() / 10, "%.2f")
        return BatteryInfo(percent, volts, tempC)
    }

    /**
     * Formats a float to specified decimal places.
     *
     * @param value Float value to format.
     * @param fmt Format string (e.g., "%.2f").
     * @return Formatted float value.
     */
    private fun formatFloat(value: Float, fmt: String): Float {
        // Locale.US keeps the decimal separator a dot, so toFloat can parse the formatted text in
        // any device locale.
        return String.format(Locale.US, fmt, value).toFloat()
    }
}
