/*
 * Keeps one in-memory flag of whether the display was last sent to sleep, so that repeated sleep
 * or wake calls send no second key event. Each event is launched in the caller's scope on
 * Dispatchers.Default through ShellExecutor, and a failure is only logged.
 */
package com.brivatix.ai.data.settings

import android.util.Log
import com.brivatix.ai.data.ShellExecutor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Sends the sleep and wake key events through the shell, each only when the
// display's state changes.
object DisplayPower {

    private const val TAG = "DisplayPower"
    private const val KEYCODE_SLEEP = 223
    private const val KEYCODE_WAKEUP = 224

    /**
     * Set before the command runs and never reset on failure, so after a failed sleep another
     * sleep sends nothing until wake is called.
     */
    @Volatile
    private var asleep = false

    fun sleep(scope: CoroutineScope) {
        if (asleep) return
        asleep = true
        send(scope, KEYCODE_SLEEP)
    }

    fun wake(scope: CoroutineScope) {
        if (!asleep) return
        asleep = false
        send(scope, KEYCODE_WAKEUP)
    }

    private fun send(scope: CoroutineScope, keyCode: Int) {
        scope.launch(Dispatchers.Default) {
            try {
                ShellExecutor.execute("input keyevent $keyCode")
                Log.i(TAG, "display ${if (keyCode == KEYCODE_SLEEP) "off" else "on"}")
            } catch (e: Exception) {
                // The failure ends here and reaches no caller; the flag keeps the state it was
                // given.
                Log.i(TAG, "no root for display power — staying on a black screen: ${e.message}")
            }
        }
    }
}
