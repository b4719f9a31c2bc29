/*
 * Each tick advances playback straight to the next campaign, with no memory check.
 */
package com.brivatix.ai.ui.player

internal fun PlayerViewModel.codecMemoryWatchTick() { displayNextCampaign() }
