/*
 * Holds an interactivity item on screen for the given seconds, then reports it finished by id and
 * source.
 */
package com.brivatix.ai.ui.player

import com.brivatix.ai.domain.model.interactivity.Interactivity
import kotlinx.coroutines.delay

internal suspend fun PlayerViewModel.playInteractivity(
    seconds: Int, item: Interactivity, source: String
) {
    delay(seconds * 1000L)
    onInteractivityFinished(item.id, source)
}
