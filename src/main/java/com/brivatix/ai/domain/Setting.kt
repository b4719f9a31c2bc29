/*
 * Holds one settings snapshot as an immutable data class, in which every field is nullable and
 * defaults to null, so an instance can carry any subset of the settings.
 */
package com.brivatix.ai.domain

/**
 * Because every parameter has a default, Setting() with no arguments is valid and leaves all
 * fields null; the snake_case property names are part of the type's API.
 */
data class Setting(
  val volume: Int? = null,
  val volume_timeout: Int? = null,
  val mute_audio: Boolean? = null,
  val reboot: Reboot? = null,
  val brightness: Brightness? = null,
  val screen_rotation: String? = null,
  val touch_feedback: Boolean? = null,
  val network_reset: Boolean? = null,
  val keep_screen_powered_on: String? = null,
  val hide_no_campaign_messages: Boolean? = null,
  val launch_on_boot: Boolean? = null,
  val apply_app_updates: Boolean? = null,
  val use_html5_webview: Boolean? = null,
  val safe_video_mode: Boolean? = null,
  val disable_transitions: Boolean? = null,
  val logo: Logo? = null,
  val working_schedule: WorkingSchedule? = null,
  val content_update_interval: ContentUpdateInterval? = null,
  val configuration_revision: Int? = null,
  val manual_location: ManualLocation? = null
)
