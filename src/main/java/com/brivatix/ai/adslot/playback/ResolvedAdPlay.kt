package com.brivatix.ai.adslot.playback

import com.brivatix.ai.adslot.model.AdSlotPayload
import com.brivatix.ai.domain.model.common.MediaItem
import java.io.Serializable
import java.util.UUID

/**
 * One resolved ad's play event.
 *
 * It snapshots everything the proof-of-play report needs at play time, so the
 * event can be persisted and reported later.
 *
 * [clientEventId] defaults to a random UUID. [durationSeconds] is the time the
 * player held the content on screen.
 */
data class ResolvedAdPlay(
  val originalMediaId: String,
  val slot: AdSlotPayload,
  val resolvedMedia: MediaItem,
  val zoneId: Int,
  val zoneName: String,
  val layoutCampaignId: String?,
  val daypart: String,
  val durationSeconds: Int,
  val startedAtMs: Long = System.currentTimeMillis(),
  val clientEventId: String = UUID.randomUUID().toString()
) : Serializable
