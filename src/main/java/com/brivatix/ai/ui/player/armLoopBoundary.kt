/*
 * Suspends for the given number of seconds, then advances to the next campaign.
 */
package com.brivatix.ai.ui.player

import kotlinx.coroutines.delay

internal suspend fun PlayerViewModel.armLoopBoundary(seconds: Int) {
    // Zero or negative seconds resume immediately.
    delay(seconds * 1000L)
    displayNextCampaign()
}
