/*
 * Shows a splash screen that controls entry to PlayerActivity based on device permissions.
 * onResume is the entry point and runs again whenever the user returns from a settings screen, so
 * each permission is re-checked each time rather than remembered. Fire TV devices go straight to
 * the player. On other devices, overlay permission is checked first, then tried through a root
 * shell on an IO coroutine, and only then requested from the user. Once overlay is held, root
 * access or an enabled accessibility service decides between the player and an accessibility
 * prompt; every route ends in openMainActivity.
 */
package com.brivatix.ai.ui.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.brivatix.ai.R
import com.brivatix.ai.data.service.MqttClientService
import com.brivatix.ai.data.settings.BrandingLogo
import com.brivatix.ai.ui.player.PlayerActivity
import com.brivatix.ai.utils.OverlayPermissionHelper
import com.brivatix.ai.utils.RootUtil
import com.brivatix.ai.utils.Utils
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint(AppCompatActivity::class)
class LandingActivity : Hilt_LandingActivity() {
    /**
     * Passed to startActivityForResult for the overlay settings screen; the outcome is picked up
     * by the hasOverlayPermission check when onResume runs again.
     */
    private val REQUEST_CODE_OVERLAY_PERMISSION = 1001
    /**
     * Uses the IO dispatcher for the root and permission probes; the SupervisorJob keeps one
     * failing child from cancelling the others.
     */
    private val asyncScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Kept so onDestroy can dismiss the dialog along with its window, and so
     * overlayPermissionPopup can refuse to show a second one.
     */
    private var overlayDialog: androidx.appcompat.app.AlertDialog? = null

    //region Accessibility Permission
    private fun accessibilityPopup() {
        // Called from continueAfterOverlayPermission on an IO coroutine, so the dialog must be
        // built and shown on the main thread.
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Accessibility Permission")
            builder.setMessage("Allow accessibility for remote-control and screenshot features, or continue to playback without it.")
            builder.setPositiveButton("Allow") { dialog, _ ->
                dialog.dismiss()
                val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                try {
                    // If the system has no accessibility settings screen, playback starts instead
                    // of leaving the user on the splash.
                    startActivityForResult(intent, 0)
                } catch (e: ActivityNotFoundException) {
                    Log.w(TAG, "Accessibility settings unavailable; continuing playback", e)
                    openMainActivity()
                }
            }
            builder.setNegativeButton("Continue playback") { dialog, _ ->
                dialog.dismiss()
                openMainActivity()
            }
            // Runs on every dismissal, including the dismiss() calls in both button handlers, so
            // the player launch is scheduled after any close of this dialog.
            builder.setOnDismissListener { openMainActivity() }

            builder.create().show()

        }
    }

    //endregion

    //region Life-Cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splalsh_screen)
        BrandingLogo.apply(findViewById<ImageView>(R.id.brandLogo))

        // Wakes the display and keeps it on while the splash is visible.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        setFullScreenMode()
    }


    override fun onResume() {
        super.onResume()

        // Fire TV devices skip both the overlay and the accessibility checks.
        if (Utils.isFireTVDevice(this)) {
            Log.i(TAG, "firestick detected ...")
            openMainActivity()
            return
        }

        if (hasOverlayPermission(this)) {
            Log.i(TAG, "overlay permissions already have")
            continueAfterOverlayPermission()
            return
        }

        // Try to grant overlay via root shell first; without root, ask the user.
        Log.i(TAG, "overlay permission missing — attempting root grant")
        // The root attempt runs off the main thread; the result is switched back to Main because
        // both outcomes lead to dialogs or activity launches.
        asyncScope.launch {
            val granted = OverlayPermissionHelper.grantWithRootIfPossible(this@LandingActivity)
            withContext(Dispatchers.Main) {
                if (granted) {
                    Log.i(TAG, "overlay permission granted via root shell")
                    continueAfterOverlayPermission()
                } else {
                    Log.i(TAG, "device not rooted — asking the user for overlay")
                    overlayPermissionPopup()
                }
            }
        }
    }

    private fun continueAfterOverlayPermission() {
        asyncScope.launch {
            // With root access the accessibility service is not required. Without root, the
            // service must already be enabled to move on; otherwise the user is prompted.
            val rootpermission = RootUtil.requestRoot()
            if (!rootpermission) {
                val isAccessibilityEnabled = MqttClientService.isAccessibilityServiceEnabled(
                    this@LandingActivity
                )
                if (!isAccessibilityEnabled) {
                    accessibilityPopup()
                } else {
                    openMainActivity()
                }
            } else {
                openMainActivity()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // System bars revealed by a swipe or a dialog stay visible, so immersive mode is reapplied
        // each time the window regains focus.
        if (hasFocus) {
            setFullScreenMode()
        }
    }

    override fun onDestroy() {
        overlayDialog?.dismiss()
        overlayDialog = null
        super.onDestroy()
    }
    //endregion

    private fun hasOverlayPermission(context: Context): Boolean {
        // Before API 23 the overlay permission is granted at install time, so it is reported as
        // held.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(context)
        } else {
            true
        }
    }

    private fun openMainActivity() {
        // Waits 3000 ms on the main looper so the splash stays visible, then starts the player and
        // finishes this activity so Back does not return here.
        Handler(Looper.getMainLooper()).postDelayed({
            val intent = Intent(this, PlayerActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }, 3000)
    }

    /**
     * Opens the system overlay-permission screen for this app.
     */
    private fun openOverlaySettings() {
        // Returns early below API 23, where there is no runtime grant, or when the permission is
        // already held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasOverlayPermission(this)) return

        // The package URI opens this app's own entry in the overlay list rather than the whole
        // list.
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            .setData(Uri.parse("package:$packageName"))
        try {
            startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "no overlay settings screen on this ROM — grant it over ADB: " +
                "appops set $packageName SYSTEM_ALERT_WINDOW allow", e)
        }
    }

    fun overlayPermissionPopup() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        if (hasOverlayPermission(this)) return
        // Already showing: keep the original dialog rather than stacking a second one.
        if (overlayDialog?.isShowing == true) return

        runOnUiThread {
            val builder = AlertDialog.Builder(this).apply {
                setTitle("Display Over Other Apps")
                setMessage(
                    "Brightwall needs the \"Display over other apps\" permission to keep " +
                        "your content on screen.\n\nTap Allow, then switch Brightwall on in " +
                        "the settings screen that opens."
                )
                // Only the Allow button leads to the settings screen, so the
                // dialog cannot be dismissed any other way.
                setCancelable(false)
                setPositiveButton("Allow") { dialog, _ ->
                    dialog.dismiss()
                    openOverlaySettings()
                }
            }
            // Storing the dialog lets the isShowing guard above see it on a later onResume, so
            // repeated resumes without a grant reuse one dialog.
            overlayDialog = builder.create().also { it.show() }
        }
    }

    private fun setFullScreenMode() {
        // API 30 and up hide the bars through the insets controller and let a swipe reveal them
        // briefly; older versions use the deprecated system-UI flags, where IMMERSIVE_STICKY gives
        // the same swipe behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let { insetsController ->
                insetsController.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                insetsController.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    companion object {
        private const val TAG = "LandingActivity"
    }
}
