/*
 * Reacts to connectivity broadcasts by asking ConnectivityUi what to do, then telling the
 * PlayerViewModel to start signage or show the connecting screen. The receiver holds no state, so
 * every decision uses the view model's flags as they stand when the broadcast arrives.
 */
package com.brivatix.ai.networks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Log
import com.brivatix.ai.ui.player.PlayerViewModel

/*
 * When the network returns, start what should be playing; when it is lost with
 * nothing to play, show the connecting page. The playback checks live in
 * ConnectivityUi.restartPlayback / showConnecting.
 */
class NetworkReceiver(private val playerViewModel: PlayerViewModel) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        // A missing active network counts as disconnected.
        val isConnected = networkInfo != null && networkInfo.isConnected

        if (isConnected) {
            val vm = playerViewModel
            // Example: when the player is paired, has a cached playlist, is not stopped and is not
            // on the connecting page, this gives false, so playback that is already running is not
            // restarted.
            if (ConnectivityUi.restartPlayback(vm.isShowingConnecting(), vm.isPaired(), vm.hasCachedPlaylist(), vm.isShowingStopped())) {
                Log.i(TAG, "network back: starting playback")
                vm.startSignage()
            } else {
                Log.i(TAG, "network back: playback left alone")
            }
        } else {
            val vm = playerViewModel
            // A stopped screen is left as it is, even when offline.
            if (ConnectivityUi.showConnecting(vm.isPaired(), vm.hasCachedPlaylist(), vm.isShowingStopped())) {
                Log.i(TAG, "network lost with nothing to play: showing the connecting page")
                vm.showConnectingScreen()
            } else {
                Log.i(TAG, "network lost: playing on with the content on the screen")
            }
        }
    }

    private companion object {
        const val TAG = "NetworkReceiver"
    }
}
