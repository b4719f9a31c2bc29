/*
 * Waits duration seconds, shows the next campaign on the main dispatcher, then logs a warning.
 */
package com.brivatix.ai.ui.player

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun PlayerViewModel.setDurationAndDisplay(duration: Int) {
    delay(duration * 1000L)
    // withContext suspends until this returns, so the log always follows the switch.
    withContext(Dispatchers.Main) { displayNextCampaign() }
    Log.w("PlayerViewModel", "display next campaign !!!!")
}
