/*
 * Waits total milliseconds, not seconds like the other helpers, then calls finishOnDemand.
 */
package com.brivatix.ai.ui.player

import kotlinx.coroutines.delay

internal suspend fun PlayerViewModel.awaitThenFinishOnDemand(total: Long) {
    delay(total); finishOnDemand()
}
