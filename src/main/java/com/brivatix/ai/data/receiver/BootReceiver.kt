/*
 * Starts the player when the device finishes booting or when this app's package is replaced. Both
 * paths start MqttClientService with a just_start extra, as a foreground service from Android O
 * onward, and then open LandingActivity in a new task. The boot path also records the boot in
 * ConnectivityHistory. It opens the activity only when PlayerConfig allows launch on boot, while
 * the update path ignores that setting.
 */
package com.brivatix.ai.data.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import com.brivatix.ai.data.diagnostics.ConnectivityHistory
import com.brivatix.ai.data.service.MqttClientService
import com.brivatix.ai.data.settings.PlayerConfig
import com.brivatix.ai.ui.activity.LandingActivity

/**
 * Receives broadcasts when the device boots or the app is updated
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG: String = "BootReceiver"
    }

    /**
     * Handles the [Intent.ACTION_MY_PACKAGE_REPLACED] and [Intent.ACTION_BOOT_COMPLETED] broadcasts
     *
     * @param context the context of the receiver.
     * @param intent the intent containing the action.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.e(TAG, "----BootReceiver---")
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            // Reached when the app is updated; relaunch so the freshly installed build runs
            // without waiting for a reboot.
            Log.i(TAG, "player updated — relaunching")
            startPlayer(context)
            // Returning here keeps an update broadcast from falling into the boot handling below.
            return
        }
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.e(TAG, "----BOOT_COMPLETED---")
            // Device rebooted: record the boot in the connectivity history.
            ConnectivityHistory.bootCompleted()
            // Start the service through an explicit intent.
            try {
                val serviceIntent = Intent(context, MqttClientService::class.java)
                serviceIntent.putExtra("just_start", true)
                // From API 26 a background startService call can throw, so startForegroundService
                // is used; the service must then call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
                Log.i(TAG, "MqttClientService started from BootReceiver")
            } catch (e: Exception) {
                // The failure is only logged, so the launch-on-boot check and the activity start
                // still follow.
                Log.e(TAG, "Failed to start MqttClientService from BootReceiver", e)
            }

            // Open the player only if "Launch on boot" is enabled in Player Configuration.
            if (!PlayerConfig.launchOnBoot(context)) {
                Log.i(TAG, "launch on boot disabled in Player Configuration — not opening the player")
                return
            }

            val launchIntent = Intent(context, LandingActivity::class.java)
            // A receiver context has no activity task, so NEW_TASK is required to start an
            // activity from it.
            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(launchIntent)
        }
    }

    /**
     * Relaunch the player after an update. Starts [MqttClientService] (as the boot path does),
     * then opens the landing Activity.
     */
    private fun startPlayer(context: Context) {
        // Same start logic as the boot path; the exception is caught so the activity below is
        // still opened.
        try {
            val svc = Intent(context, MqttClientService::class.java).putExtra("just_start", true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svc)
            } else {
                context.startService(svc)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start MqttClientService after update", e)
        }

        context.startActivity(Intent(context, LandingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
