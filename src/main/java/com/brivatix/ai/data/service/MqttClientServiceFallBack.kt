/*
 * Switches remote view from root capture to MediaProjection, logging the reason to logcat and the
 * player log before requesting the fallback.
 */
package com.brivatix.ai.data.service

import android.util.Log
import com.brivatix.ai.utils.LogLevel

/** Disable the root capture path and fall back to Android MediaProjection. */
internal suspend fun MqttClientService.fallBackToProjection(reason: String) {
    rootCaptureFailed = true
    Log.w(TAG, "Remote view: $reason; falling back to MediaProjection")
    logManager.addLog("player_logs", "Remote view: $reason; requesting Android screen capture", LogLevel.WARNING, "")
    requestProjectionFallback()
}
