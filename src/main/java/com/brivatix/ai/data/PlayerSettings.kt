/*
 * Applies remotely supplied player settings to an Android signage device: volume, touch feedback,
 * network reset, keep-screen-on mode and brightness. It also provides helpers for view rotation
 * and reboot. init must run first, because appContext and touchCircleView are lateinit and are
 * used by applySettings, setVolume and the brightness methods. applySettings caches the latest
 * Activity in a weak reference, so later calls such as setBrightnessLevel can reach a window
 * without keeping that Activity alive. Root-only actions go through su, via ShellExecutor or
 * directly in the network reset helpers, and they end quietly when su is absent.
 */
package com.brivatix.ai.data

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.brivatix.ai.domain.Setting
import com.brivatix.ai.utils.TouchCircleView

import java.io.DataOutputStream
import java.io.File
import java.lang.ref.WeakReference

/**
 * The lint suppression covers this singleton holding touchCircleView and a context statically.
 * appContext is always the application context, and any Activity is held only weakly.
 */
@SuppressLint("StaticFieldLeak")
object PlayerSettings {
    private const val TAG = "PlayerSettings"
    /**
     * Request code sent with the CHANGE_WIFI_STATE permission request in resetWifi on older
     * Android.
     */
    private const val REQUEST_CODE_CHANGE_WIFI_STATE = 101
    private const val REQUEST_CODE_WRITE_SETTINGS = 200
    private const val SPECIFIC_NOTIFICATION_ID = 1001

    // ScreenPowerMode API enum values:
    // ALWAYS, WHEN_CONNECTED_TO_POWER, NEVER
    enum class ScreenPowerMode {
        /**
         * Modes are matched by comparing these constant names as strings against
         * keep_screen_powered_on, so the value must match exactly. "ALWAYS" matches; "always"
         * falls to the invalid branch and is only logged.
         */
        ALWAYS,
        WHEN_CONNECTED_TO_POWER,
        NEVER
    }

    /**
     * Set by init; reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    /**
     * Last Activity passed to applySettings, held weakly so the singleton does not keep it alive;
     * get() returns null once it has been collected.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Receives touch_feedback toggles from applySettings; also lateinit, so init must run before
     * any settings carry touch_feedback.
     */
    private lateinit var touchCircleView: TouchCircleView

    /**
     * Keeps the application context rather than the given one, so a short-lived Activity context
     * is never pinned by the singleton. An Activity given here is cached weakly like applySettings
     * does, so settings that arrive later without one still reach its window.
     */
    fun init(context: Context, touchCircleView: TouchCircleView) {
        appContext = context.applicationContext
        this.touchCircleView = touchCircleView
        (context as? Activity)?.let { activityRef = WeakReference(it) }
    }

    /**
     * Every field is optional, and a null field leaves its aspect unchanged, so a partial payload
     * touches only what it carries. Steps run in this order: volume, touch feedback, network
     * reset, screen power mode.
     */
    fun applySettings(settings: Setting, activity: Activity? = null) {
        // A null activity keeps the previously cached reference rather than clearing it.
        activity?.let { activityRef = WeakReference(it) }

        // Volume: mute_audio master switch, else volume (0-100%).
        targetVolumePercent(settings)?.let {
            setVolume(it)
        }

        settings.touch_feedback?.let { enabled ->
            touchCircleView.setTouchFeedbackEnabled(enabled)
            Log.d(TAG, "touch feedback: $enabled")
        }

        // Only an explicit true starts a reset; null and false both skip it.
        if (settings.network_reset == true) {
            resetAllNetworks(true, appContext)
        }

        // Keep Screen Powered On (ScreenPowerMode); an absent or blank value leaves the window untouched.
        val screenMode = settings.keep_screen_powered_on?.ifBlank { null }
        if (screenMode != null) {
            // Prefers the Activity passed in this call and falls back to the cached one. If
            // neither is available the mode is logged and skipped.
            val targetActivity = activity ?: activityRef?.get()
            if (targetActivity != null) {
                applyScreenPowerMode(targetActivity, screenMode)
            } else {
                Log.w(TAG, "ScreenPowerMode skipped: Activity reference not provided")
            }
        }
    }

    // Returns whether WRITE_SETTINGS is currently granted — the precondition for
    // writing Settings.System values (e.g. brightness). First tries the plain
    // check; if that fails, tries once per process to grant it via appops over su
    // and re-checks.
    @Volatile
    private var writeSettingsGrantTried = false

    /**
     * The su grant is attempted at most once per process. The flag is set before trying, so later
     * calls return false at once unless the permission has appeared by other means, and brightness
     * calls do not spawn su each time.
     */
    fun canWriteSystemSettings(): Boolean {
        // Before Android 6.0 the permission is granted at install, so no runtime check exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true // grant-at-install
        if (Settings.System.canWrite(appContext)) return true
        if (writeSettingsGrantTried) return false
        writeSettingsGrantTried = true
        // execute reports no result, so the outcome is decided solely by the second canWrite
        // check.
        return try {
            // Root-only: does nothing without su.
            ShellExecutor.execute("appops set ${appContext.packageName} WRITE_SETTINGS allow")
            val granted = Settings.System.canWrite(appContext)
            Log.i(TAG, "root WRITE_SETTINGS grant: $granted")
            granted
        } catch (e: Exception) {
            Log.i(TAG, "no root for WRITE_SETTINGS: ${e.message}")
            false
        }
    }

    /**
     * Without WRITE_SETTINGS, opens the system screen where the user allows this app to modify
     * system settings; the answer comes back under REQUEST_CODE_WRITE_SETTINGS.
     */
    fun checkAndRequestWriteSettingsPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(activity)) return
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            .setData(Uri.parse("package:${activity.packageName}"))
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "no write-settings screen on this ROM", e)
        }
    }

    /**
     * Returns the pixels that getMetrics leaves out of the height compared with getRealMetrics.
     * For example, a real height of 1920 and a usable height of 1794 give 126; a display with no
     * bar gives 0.
     */
    fun getNavigationBarHeight(windowManager: WindowManager): Int {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val usableHeight = displayMetrics.heightPixels

        val realMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(realMetrics)
        val realHeight = realMetrics.heightPixels

        return realHeight - usableHeight
    }

    /**
     * A rotation of -1 leaves the view untouched. Screen height adds the navigation bar back, so
     * the view spans the full physical screen.
     */
    fun rotateView(rotation: Int, view: View, windowManager: WindowManager) {
        if (rotation != -1) {
            val rotationFloat = rotation.toFloat()
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels + getNavigationBarHeight(windowManager)

            // For quarter turns the view is sized with width and height swapped and then rotated
            // around its centre. It is then shifted so that its centre lands on the screen centre.
            // Example: a 1080x1920 screen gives a 1920x1080 view, translationX (1080-1920)/2 =
            // -420 and translationY (1920-1080)/2 = 420.
            if (rotationFloat == 90f || rotationFloat == 270f) {
                view.layoutParams =
                    FrameLayout.LayoutParams(screenHeight, screenWidth)
                view.rotation = rotationFloat
                view.translationX = (screenWidth - screenHeight) / 2f
                view.translationY = (screenHeight - screenWidth) / 2f
            } else {
                view.layoutParams =
                    FrameLayout.LayoutParams(screenWidth, screenHeight)
                view.rotation = rotationFloat
                view.translationX = 0f
                view.translationY = 0f
            }
        }
    }

    /**
     * Wi-Fi is always reset. Mobile data is reset only when a su file exists at one of the known
     * paths, and Ethernet only when the active network has an Ethernet transport. Each toggle that
     * runs sleeps the calling thread for a second.
     */
    fun resetAllNetworks(isNetworkReset: Boolean, context: Context) {
        if (isNetworkReset) {
            resetWifi(context)
            if (isDeviceRooted()) {
                resetMobileData()
            }
            if (isEthernetConnected(context)) {
                resetEthernet()
            }
        }
    }

    private fun resetWifi(context: Context) {
        // From Android 10 on, the user is sent to the Wi-Fi settings screen instead of Wi-Fi being
        // toggled directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val panelIntent = Intent(Settings.ACTION_WIFI_SETTINGS)
            // Starting an activity from a non-Activity context needs a new task.
            if (context !is Activity) {
                panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(panelIntent)
        } else {
            val wifiManager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            try {
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.CHANGE_WIFI_STATE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // Turns Wi-Fi off, waits one second on the calling thread, then turns it back
                    // on.
                    wifiManager.isWifiEnabled = false
                    Thread.sleep(1000)
                    wifiManager.isWifiEnabled = true
                } else {
                    // Without the permission nothing is toggled on this call; only the permission
                    // request is sent.
                    ActivityCompat.requestPermissions(
                        context as Activity,
                        arrayOf(Manifest.permission.CHANGE_WIFI_STATE),
                        REQUEST_CODE_CHANGE_WIFI_STATE
                    )
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    /** Turns mobile data off and on again through the device's root shell. */
    private fun resetMobileData() = toggleThroughSu("data")

    /**
     * Same su sequence as resetMobileData, using the svc ethernet commands; it is reached only
     * when the active network is Ethernet.
     */
    private fun resetEthernet() = toggleThroughSu("ethernet")

    /**
     * Writes svc [service] disable and then enable, a second apart, and exit to one su shell's
     * stdin, flushing after disable and after exit, then waits for the shell to end and releases
     * it. Any exception, including a missing su binary, is printed and otherwise ignored.
     */
    private fun toggleThroughSu(service: String) {
        val outputStream: DataOutputStream
        var suProcess: Process? = null
        try {
            suProcess = Runtime.getRuntime().exec("su")
            outputStream = DataOutputStream(suProcess.outputStream)
            outputStream.writeBytes("svc $service disable\n")
            outputStream.flush()
            Thread.sleep(1000)
            outputStream.writeBytes("svc $service enable\n")
            outputStream.writeBytes("exit\n")
            outputStream.flush()
            suProcess.waitFor()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // destroy also closes the shell's stdin.
            suProcess?.destroy()
        }
    }

    /**
     * Reports root only from whether one of two fixed file paths exists; it never runs su.
     */
    private fun isDeviceRooted(): Boolean {
        val suspiciousPaths = arrayOf(
            "/system/app/Superuser.apk", "/system/xbin/su"
        )
        for (path in suspiciousPaths) if (File(path).exists()) return true
        return false
    }

    /**
     * On Android 6.0 and later this checks the active network's capabilities for an Ethernet
     * transport; older versions compare the legacy network type. No active network yields false.
     */
    private fun isEthernetConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            networkCapabilities != null && networkCapabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_ETHERNET
            )
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_ETHERNET
        }
    }

    /** Target volume (0-100): mute_audio master switch wins, else volume, else null (leave as-is). */
    fun targetVolumePercent(settings: Setting): Int? = when {
        // Examples: mute_audio true with volume 80 gives 0. mute_audio null with volume 150 gives
        // 100. Both null give null, and the volume is left alone.
        settings.mute_audio == true -> 0
        else -> settings.volume?.coerceIn(0, 100)
    }

    /** Stream volume index for [percent] of [maxVolume] — linear; 0 maps to silence. */
    private fun volumeIndex(percent: Int, maxVolume: Int): Int =
        Math.round(maxVolume * (percent.coerceIn(0, 100).toFloat() / 100f))

    /**
     * Converts the percent to an index on the music stream's own scale; for example, 50% of a
     * maximum of 15 gives round(7.5) = 8. Flags 0 shows no volume panel. Failures are logged, not
     * thrown.
     */
    fun setVolume(value: Int) {
        try {
            val audioManager =
                appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val targetIndex = volumeIndex(value, max)

            audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                targetIndex,
                0
            )

            Log.d(TAG, "Volume set to: $targetIndex/$max (requested $value%)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set volume: ${e.message}")
        }
    }

    /** True when the current music-stream volume is at [percent]. */
    fun isVolumeAt(percent: Int): Boolean {
        // Uses the same volumeIndex mapping as setVolume, so a value just set reads back as equal.
        // A volume changed by other means matches only if it lands on the same index.
        val audioManager =
            appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == volumeIndex(percent, max)
    }

    /**
     * Applies only the volume part of applySettings, with the same mute-over-volume rule.
     */
    fun applyAudio(settings: Setting) {
        targetVolumePercent(settings)?.let { pct ->
            setVolume(pct)
        }
    }

    /**
     * Sets the brightness (0-100%) of the player window and, when WRITE_SETTINGS is
     * available, of the system. A null value resets the window to the system brightness.
     */
    fun setBrightnessLevel(value: Int?) {
        // Window brightness applies if an activity is live.
        activityRef?.get()?.let { activity ->
            activity.runOnUiThread {
                // Window brightness is a 0.0-1.0 fraction floored at 0.01, so 0 gives 0.01 and 40
                // gives 0.4. A null value writes -1, which makes the window follow the system
                // brightness.
                val layoutParams = activity.window.attributes
                layoutParams.screenBrightness =
                    value?.let { v -> (v.coerceIn(0, 100) / 100f).coerceAtLeast(0.01f) } ?: -1f
                activity.window.attributes = layoutParams
            }
        }
        // System-wide write needs WRITE_SETTINGS; without it only the window brightness above applies.
        value?.let { v ->
            if (!canWriteSystemSettings()) {
                Log.i(TAG, "brightness $v% applied to the player window only (no WRITE_SETTINGS)")
                // Because let is inline, this return leaves setBrightnessLevel entirely; the
                // window change above has already been queued.
                return
            }
            try {
                // Switches brightness mode to manual before writing the level, so automatic
                // brightness does not override the written value.
                Settings.System.putInt(
                    appContext.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                )

                // Maps percent to the 0-255 system scale with integer division; for example, 50
                // gives 127 and 100 gives 255.
                val brightnessLevel = v.coerceIn(0, 100) * 255 / 100
                Settings.System.putInt(
                    appContext.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS,
                    brightnessLevel
                )
                Log.d(TAG, "system brightness set to $v%")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to set system brightness", e)
            }
        }
    }

    /** True when current screen brightness is at [percent] (tolerant of rounding). */
    fun isBrightnessAt(percent: Int): Boolean = try {
        // Uses the same integer mapping as setBrightnessLevel. For example, 50% targets 127, so a
        // reading from 124 to 130 counts as a match.
        val target = percent.coerceIn(0, 100) * 255 / 100
        val current = Settings.System.getInt(
            appContext.contentResolver, Settings.System.SCREEN_BRIGHTNESS
        )
        Math.abs(current - target) <= 3 // brightness is 0-255; allow small rounding drift
    } catch (e: Exception) {
        true // unreadable -> treat as matching
    }

    /**
     * True when the battery is charging or full — drives the
     * WHEN_CONNECTED_TO_POWER screen-power mode.
     */
    fun isConnectedToPower(context: Context): Boolean {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without subscribing. A null intent or a missing extra gives -1, which counts as
        // not on power.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
    }

    /**
     * Applies the ScreenPowerMode: ALWAYS keeps the screen on via FLAG_KEEP_SCREEN_ON;
     * WHEN_CONNECTED_TO_POWER sets or clears it depending on power; NEVER clears it so the
     * screen may sleep. A null or blank value is ignored. Must run on the Activity that
     * owns the screen, hence the explicit [Activity] rather than a raw Context.
     */
    fun applyScreenPowerMode(activity: Activity, mode: String?) {
        if (mode.isNullOrBlank()) return
        val window = activity.window
        when (mode) {
            ScreenPowerMode.ALWAYS.toString() -> window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            ScreenPowerMode.WHEN_CONNECTED_TO_POWER.toString() -> {
                // Power state is read only when the mode is applied. A later plug or unplug
                // changes nothing until applyScreenPowerMode runs again.
                if (isConnectedToPower(activity)) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            ScreenPowerMode.NEVER.toString() -> window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else -> Log.e(TAG, "Invalid ScreenPowerMode value: $mode") // leave window flags untouched
        }
    }

    /**
     * Requests a device reboot by running `reboot` through `su`. Needs root;
     * returns false if there is no usable `su`.
     */
    fun rebootPlayer(): Boolean {
        // run returns true only when su exits with status 0.
        val ok = ShellExecutor.run("reboot")
        if (!ok) Log.e("RebootSU", "reboot failed: no usable su on this device")
        return ok
    }
}
