/*
 * Reacts to the system download-complete broadcast by asking DownloadManagerHelper to sweep
 * finished downloads with the application context. It logs how many downloads were promoted. A
 * null context, a null application context or any other action does nothing. Exceptions from the
 * sweep are logged rather than thrown out of onReceive.
 */
package com.brivatix.ai.data.receiver

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.brivatix.ai.data.downloader.DownloadManagerHelper

/**
 * Broadcast receiver for download completion events.
 * 
 * This receiver ensures that completed media downloads are handled even when
 * the download screen is not active. It listens for system-level download
 * completion broadcasts and delegates to
 * [DownloadManagerHelper.sweepCompletedDownloads].
 */
class DownloadCompleteReceiver : BroadcastReceiver() {
    
    private companion object {
        const val TAG = "DownloadCompleteReceiver"
    }
    
    override fun onReceive(context: Context?, intent: Intent?) {
        // Check if context is null
        if (context == null) return
        
        // The helper gets the application context rather than the receiver's own context.
        val applicationContext = context.applicationContext
        if (applicationContext == null) {
            // Cannot handle download completion without context
            return
        }
        
        if (intent?.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
            try {
                val promoted = DownloadManagerHelper.sweepCompletedDownloads(applicationContext)
                // A count of zero produces no log line.
                if (promoted > 0) {
                    Log.i(TAG, "Promoted $promoted completed download(s) outside the download screen")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error handling download completion: ${e.message}", e)
            }
        }
    }
}
