/*
 * Turns a raw stop token into one of a fixed set of stop reasons, each paired with title and
 * message string resource ids. Parsing lives in the companion, which also holds the stop intent
 * action name.
 */
package com.brivatix.ai.domain

import androidx.annotation.StringRes
import com.brivatix.ai.R

/**
 * Reason the player has been stopped.
 *
 * Each [StopReason] carries its own title/message string resources via
 * [titleRes] and [messageRes]. The matching [wireValue] is the snake_case
 * token a reason is parsed from; an empty or unrecognised token maps to
 * [UNKNOWN].
 */
enum class StopReason(
  private val wireValue: String?,
  @StringRes val titleRes: Int,
  @StringRes val messageRes: Int,
) {
  LICENCE_REMOVED(
    wireValue = "licence_removed",
    titleRes = R.string.stop_licence_removed_title,
    messageRes = R.string.stop_licence_removed_message,
  ),
  ORG_EXPIRED(
    wireValue = "org_expired",
    titleRes = R.string.stop_org_expired_title,
    messageRes = R.string.stop_org_expired_message,
  ),
  DEMO_EXPIRED(
    wireValue = "demo_expired",
    titleRes = R.string.stop_demo_expired_title,
    messageRes = R.string.stop_demo_expired_message,
  ),
  ORG_INACTIVE(
    wireValue = "org_inactive",
    titleRes = R.string.stop_org_inactive_title,
    messageRes = R.string.stop_org_inactive_message,
  ),
  ORG_SUSPENDED(
    wireValue = "org_suspended",
    titleRes = R.string.stop_org_suspended_title,
    messageRes = R.string.stop_org_suspended_message,
  ),
  /**
   * With a null wireValue, this entry is never matched by the lookup; it is reached only through
   * the fallbacks in from().
   */
  UNKNOWN(
    wireValue = null,
    titleRes = R.string.stop_unknown_title,
    messageRes = R.string.stop_unknown_message,
  );

  companion object {
    /** Intent action used to request that the player stops. */
    const val ACTION_STOP_PLAYER = "action_stop_player"

    /**
     * Never returns null and never throws: null, blank and unmatched input all resolve to UNKNOWN.
     */
    fun from(raw: String?): StopReason {
      // Trimming and lowercasing make a value such as " Org_Expired " match "org_expired"; a null
      // raw becomes an empty string here.
      val normalized = raw?.trim()?.lowercase().orEmpty()
      if (normalized.isEmpty()) return UNKNOWN
      // This is a linear scan over the declared entries, so the first entry with an equal token
      // wins.
      return entries.firstOrNull { it.wireValue == normalized } ?: UNKNOWN
    }
  }
}
