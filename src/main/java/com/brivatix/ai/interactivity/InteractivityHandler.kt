/*
 * Takes forwarded touch events and rebroadcasts them in-app while an interactivity payload is
 * stored. On each touch, the interactivity JSON stored in shared preferences is parsed into an
 * InteractivityResponse. Down and move events store the position and send a local broadcast
 * carrying the coordinates; the receiver's matcher decides which touch regions they hit. Up and
 * cancel events reset the stored position to -1.
 */
package com.brivatix.ai.interactivity

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.MotionEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.domain.model.interactivity.InteractivityData
import com.brivatix.ai.domain.model.interactivity.InteractivityResponse
import com.brivatix.ai.utils.TouchCircleView

class InteractivityHandler(
    private val context: Context,
    private val mPref: SharedPrefsHelper,
    private val touchCircleView: TouchCircleView
) {
    companion object {
        private const val TAG = "InteractivityHandler"
        const val KEY_PRESS_ACTION = "KEY_PRESS_ACTION"
        const val EXTRA_KEY_CODE = "EXTRA_KEY_CODE"
        const val EXTRA_TOUCH_X = "EXTRA_TOUCH_X"
        const val EXTRA_TOUCH_Y = "EXTRA_TOUCH_Y"
    }

    /**
     * -1 marks "no active touch"; checkTouchReceive ignores any coordinate equal to it.
     */
    private var posX: Float = -1f
    private var posY: Float = -1f
    /**
     * When false, onTouchEvent declines every event by returning false.
     */
    private var isTouchEnabled: Boolean = true
    private val gson: Gson = Gson()

    // Read on each use, so touches follow the payload stored now.
    private val interactivityResponse: InteractivityResponse?
        get() = loadInteractivityFromPrefs()

    /**
     * Passes the touched coordinates on while a payload is stored; the matcher that receives the
     * broadcast tests them against the touch regions, scaled to the screen.
     */
    private fun checkTouchReceive(x: Float, y: Float) {
        // This also drops a real touch that lands exactly on -1.
        if (x == -1f || y == -1f) return // Invalid touch event

        Log.d(TAG, "checkTouchReceive: x=$x, y=$y")

        // Ensure interactivityResponse is available
        if (interactivityResponse == null) {
            Log.e(TAG, "InteractivityResponse is null. Cannot check touch interactivity.")
            return
        }

        sendTouchBroadcast(x, y)
    }

    /**
     * Loads InteractivityResponse from SharedPreferences.
     */
    private fun loadInteractivityFromPrefs(): InteractivityResponse? {
        // Reads the raw JSON stored under the device interactivity key.
        val responseJson = mPref.getString("device.details.interactivity")

        if (responseJson.isNullOrEmpty()) {
            Log.e(TAG, "InteractivityResponse JSON is empty")
            return null
        }

        // Only a syntax error is caught and turned into null; any other exception from Gson
        // propagates to the caller.
        return try {
            InteractivityResponse(data = gson.fromJson(responseJson, InteractivityData::class.java))
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "Failed to parse InteractivityResponse JSON", e)
            null
        }
    }

    /**
     * Sends a local broadcast with the touched coordinates.
     */
    private fun sendTouchBroadcast(x: Float, y: Float) {
        // Receivers must register with LocalBroadcastManager for this action, since the intent
        // stays inside the app.
        val intent = Intent("com.brivatix.TOUCH_INTERACTIVITY").apply {
            putExtra(EXTRA_TOUCH_X, x)
            putExtra(EXTRA_TOUCH_Y, y)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        Log.d(TAG, "Broadcasting touch event at X=$x, Y=$y")
    }

    /**
     * Handles forwarded touch events.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isTouchEnabled) return false

        when (event.actionMasked) {
            // Move is handled like down, so dragging broadcasts on every move event.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                posX = event.x
                posY = event.y
                Log.d(TAG, "Touch event: X=$posX, Y=$posY")
                checkTouchReceive(posX, posY)
            }
            // Resets to the sentinel so no stale position remains after the gesture ends.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                posX = -1f
                posY = -1f
                Log.d(TAG, "Touch event ended: X=$posX, Y=$posY")
            }
            else -> return false
        }
        // Returning true consumes down, move, up and cancel whether or not a region was hit.
        return true
    }
}
