/*
 * Defines the JSON action names and field keys of the player_state and player_details payloads,
 * plus the two content_sync_status values. PlayerStateStore.toJson writes its content fields under
 * these keys, and onContentSynced picks complete or partial from here.
 */
package com.brivatix.ai.data.state

/**
 * Vocabulary shared by the `player_state` / `player_details` payloads.
 */
object PlayerStateKeys {
    const val ACTION_PLAYER_STATE = "player_state"
    const val ACTION_PLAYER_DETAILS = "player_details"
    const val LATITUDE = "latitude"
    const val LONGITUDE = "longitude"
    const val LAST_SEEN_AT = "last_seen_at"
    const val CONTENT_CHANGE_AT = "content_change_at"
    const val CONTENT_SYNCED_AT = "content_synced_at"
    const val CONTENT_SYNC_STATUS = "content_sync_status"
    const val CONTENT_SYNCED_FILES = "content_synced_files"
    const val CONTENT_TOTAL_FILES = "content_total_files"
    const val SYNC_STATUS_COMPLETE = "complete"
    const val SYNC_STATUS_PARTIAL = "partial"
}
