/*
 * Clears codecRestartRunning first, then advances playback to the next campaign.
 */
package com.brivatix.ai.ui.player

internal fun PlayerViewModel.awaitThenRestartCodec() {
    codecRestartRunning = false; displayNextCampaign()
}
