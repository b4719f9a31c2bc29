/*
 * Tracks media downloads handed to Android's DownloadManager and commits each one to the app's
 * external Downloads directory only once it is complete. enqueueDownloads skips URLs whose file is
 * already on disk or in flight, then enqueues the rest under a ".part" name. Polling through
 * getDownloadStatus, getTotalProgress or getByteProgress reads DownloadManager's row, detects
 * stalls, renames finished parts to their final name and flags failures for retry. The shared
 * concurrent maps keyed by URL and download ID hold all of this state. Retries run at the end of
 * getTotalProgress and from a network callback that registerNetworkListener installs and
 * unregisterNetworkListener removes.
 */
package com.brivatix.ai.data.downloader

import android.app.DownloadManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Environment
import android.util.Log

import com.brivatix.ai.utils.FileUtils

import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * A singleton, so every caller shares one set of tracking maps for the whole process. Each map is
 * concurrent, but the maps are updated one at a time rather than together.
 */
object DownloadManagerHelper {
    private const val TAG = "DownloadManagerHelper"
    /**
     * A URL's retry count is only incremented while it is below this cap. A URL therefore gets at
     * most three scheduled retries after its first failure.
     */
    private const val MAX_RETRIES = 3

    /** Max time without byte progress before a download is considered stuck. */
    private const val STALL_TIMEOUT_MS = 2 * 60 * 1000L

    /** Age after which an untracked .part file is treated as orphaned. */
    private const val ORPHAN_AGE_MS = 6 * 60 * 60 * 1000L

    /**
     * Suffix for partial downloads. DownloadManager is configured to write into
     * this suffix and the file is only renamed to its final filename on
     * STATUS_SUCCESSFUL. This is the atomicity guarantee that protects the
     * media cache: a file present under its real name is always complete.
     */
    private const val PART_SUFFIX = ".part"

    /** Maps URL → downloadId for currently pending/running downloads */
    private val pendingDownloads = ConcurrentHashMap<String, Long>()

    /** Maps downloadId → URL so we can clean up all maps efficiently */
    private val activeDownloadIds = ConcurrentHashMap<Long, String>()

    /**
     * Per-URL count of scheduled retries. cleanupDownloadTracking leaves it alone, so a
     * re-enqueued URL keeps its count. Only cancelAllDownloads, cancelDownload and clearCompleted
     * reset it, and hasUnrecoverableFailures reads it.
     */
    private val retryCounts = ConcurrentHashMap<String, Int>()

    /** Tracks last known bytes-so-far per downloadId for stall detection */
    private val lastBytesMap = ConcurrentHashMap<Long, Long>()

    /** Tracks the timestamp of the last byte progress change per downloadId */
    private val lastProgressTime = ConcurrentHashMap<Long, Long>()

    /** URLs whose downloads have failed and should be retried on network reconnect */
    private var pendingRetryUrls = ConcurrentHashMap<String, Boolean>()

    /**
     * A non-null value means a callback is registered, and registerNetworkListener then returns
     * early.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Kept so that unregisterNetworkListener, which takes no context, can still reach
     * ConnectivityManager.
     */
    private var networkContext: Context? = null

    /**
     * Clean up all tracking maps for a given URL/downloadId pair.
     */
    private fun cleanupDownloadTracking(url: String, downloadId: Long) {
        // Only the per-transfer maps are cleared here. retryCounts and pendingRetryUrls stay, so a
        // retry decided alongside this cleanup survives it.
        pendingDownloads.remove(url)
        activeDownloadIds.remove(downloadId)
        lastBytesMap.remove(downloadId)
        lastProgressTime.remove(downloadId)
    }

    /**
     * Returns the new download ID, or null when any step throws. On null no tracking entry is
     * written, so the URL is not seen as pending, and if it was awaiting a retry it stays in
     * pendingRetryUrls for the next pass.
     */
    private fun enqueueSingleDownload(context: Context, downloadManager: DownloadManager, url: String): Long? {
        return try {
            val fileName = FileUtils.getFileNameFromUrl(url)

            // Download to a .part sibling and only expose the final filename on
            // success. Local media files therefore can never be partial.
            val partFile = partFile(context, url)
            // A leftover part from an earlier attempt is removed so that the file at this name
            // holds only the new transfer's bytes, which is what the size check at promotion
            // compares against.
            if (partFile.exists()) {
                partFile.delete()
                Log.d(TAG, "Discarded stale partial file: ${partFile.name}")
            }

            // The destination resolves to the same external Downloads directory and part name that
            // partFile builds, so later lookups by URL find the file DownloadManager writes.
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle("Downloading: $fileName")
                .setDescription("Please wait...")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(
                    context,
                    Environment.DIRECTORY_DOWNLOADS,
                    partFile.name
                )
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)

            // Both directions are recorded: URL to ID for lookups by callers, and ID to URL for
            // cancelAllDownloads.
            val downloadId = downloadManager.enqueue(request)
            pendingDownloads[url] = downloadId
            activeDownloadIds[downloadId] = url
            // Seeds the stall baseline at zero bytes and the current time, so the two-minute stall
            // clock starts at enqueue.
            lastBytesMap[downloadId] = 0L
            lastProgressTime[downloadId] = System.currentTimeMillis()
            // Once the enqueue succeeds the URL is no longer awaiting a retry, but its retry count
            // is kept.
            pendingRetryUrls.remove(url)
            Log.d(TAG, "Enqueued download: $fileName (ID: $downloadId) from URL: $url")
            downloadId
        } catch (e: Exception) {
            Log.e(TAG, "Failed to enqueue download for $url", e)
            null
        }
    }

    /**
     * Returns true if the download has been stalled (no byte progress) for longer than
     * [STALL_TIMEOUT_MS]. If stalled, removes it from DownloadManager, deletes its
     * partial file and schedules a retry while retries remain.
     */
    private fun isStalled(
        context: Context,
        downloadManager: DownloadManager,
        url: String,
        downloadId: Long,
        bytesSoFar: Long
    ): Boolean {
        // A missing entry counts as zero bytes, so any positive progress resets the timer.
        val lastBytes = lastBytesMap[downloadId] ?: 0L
        // Only growth counts as progress. An equal byte count leaves the timestamp untouched, and
        // so does a smaller one.
        if (bytesSoFar > lastBytes) {
            // Real progress — record it and reset the timer
            lastBytesMap[downloadId] = bytesSoFar
            lastProgressTime[downloadId] = System.currentTimeMillis()
            return false
        }

        // Without a recorded timestamp this falls back to now, giving a stall time near zero, so
        // the download is not treated as stalled.
        val lastTime = lastProgressTime[downloadId] ?: System.currentTimeMillis()
        val stalledMs = System.currentTimeMillis() - lastTime

        // Example: last progress at t=0 and a poll at t=150000 gives 150000 ms, which exceeds
        // 120000, so the download is stalled. A poll at t=100000 is not.
        if (stalledMs <= STALL_TIMEOUT_MS) return false

        Log.w(TAG, "Download stalled for ${stalledMs / 1000}s: ${FileUtils.getFileNameFromUrl(url)} — cancelling and retrying")
        // The DownloadManager record is removed, its part deleted and all tracking dropped, so a
        // later getDownloadStatus for this URL returns NOT_FOUND.
        downloadManager.remove(downloadId)
        partFile(context, url).delete()
        cleanupDownloadTracking(url, downloadId)

        // A retry is scheduled only while under the cap. Once the cap is reached the URL is simply
        // dropped, and hasUnrecoverableFailures will then report it.
        val retries = retryCounts[url] ?: 0
        if (retries < MAX_RETRIES) {
            retryCounts[url] = retries + 1
            pendingRetryUrls[url] = true
        }
        // Returns true even when no retry was scheduled, and the caller reports FAILED in both
        // cases.
        return true
    }

    /** The real destination file a given URL downloads to. */
    private fun finalFile(context: Context, url: String): File {
        // Both this and partFile name the file through FileUtils.getFileNameFromUrl, so two URLs
        // that yield the same name share the same paths.
        return File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            FileUtils.getFileNameFromUrl(url)
        )
    }

    /** The partial file a URL downloads to while it is in flight. */
    private fun partFile(context: Context, url: String): File {
        // The part name is the final name plus the suffix, e.g. "clip.mp4" becomes
        // "clip.mp4.part".
        return File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            FileUtils.getFileNameFromUrl(url) + PART_SUFFIX
        )
    }

    /**
     * The set of local file paths DownloadManager is still tracking. Any .part
     * file found on disk that is NOT in this set is orphaned — no download will
     * ever claim it, so it is retained for [ORPHAN_AGE_MS] and then deleted
     * by [cleanupOrphanedParts].
     */
    private fun knownPartPaths(context: Context): Set<String> {
        // Runs an unfiltered query, so records of every status contribute their paths.
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query()
        val paths = mutableSetOf<String>()
        downloadManager.query(query)?.use { cursor ->
            val localUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
            // Returning inside use still closes the cursor. With the column missing, every part on
            // disk is treated as untracked.
            if (localUriIdx < 0) return emptySet()
            while (cursor.moveToNext()) {
                // Rows with no local URI yet are skipped.
                val localUriStr = cursor.getString(localUriIdx) ?: continue
                // Only the path component is kept, so it can be compared with File.absolutePath in
                // cleanupOrphanedParts.
                Uri.parse(localUriStr).path?.let { paths.add(it) }
            }
        }
        return paths
    }

    /** Human-readable name for a DownloadManager pause reason. */
    private fun pauseReasonName(reason: Int): String = when (reason) {
        // Used only to make log messages readable.
        DownloadManager.PAUSED_WAITING_TO_RETRY -> "waiting_to_retry"
        DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "waiting_for_network"
        DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "queued_for_wifi"
        DownloadManager.PAUSED_UNKNOWN -> "unknown"
        else -> "reason_$reason"
    }

    /**
     * Promote a completed download by renaming its partial file to the final
     * filename. The rename is the commit point that makes a file visible to
     * the rest of the app, so callers must invoke this only for a file they
     * are confident is complete.
     *
     * @param expectedBytes the transfer's declared length, or <=0 when unknown.
     *        A file of the wrong size — or an empty one — is deleted rather than
     *        promoted, so the caller re-fetches instead of a truncated download
     *        ever landing under its real name.
     * @return true when the final file is in place and complete.
     */
    private fun promoteCompletedDownload(context: Context, url: String, expectedBytes: Long): Boolean {
        // Both paths are derived from the URL, so this works only for downloads enqueued through
        // enqueueSingleDownload.
        val part = partFile(context, url)
        val finalFile = finalFile(context, url)
        val finalName = finalFile.name

        // With no part left, success means an earlier poll or sweep already renamed it, or the
        // file was already cached. Either way the final file must exist and be non-empty.
        if (!part.exists()) {
            // Already promoted (or cached file present): nothing to rename.
            return finalFile.exists() && finalFile.length() > 0
        }

        // Example: expected 1048576 bytes and a part of 1048000 bytes means the part is deleted
        // and false is returned.
        if (expectedBytes > 0 && part.length() != expectedBytes) {
            Log.e(
                TAG,
                "Refusing to promote truncated download: $finalName has " +
                    "${part.length()} of $expectedBytes bytes — deleting and retrying"
            )
            part.delete()
            return false
        }

        // This also covers an unknown length (expectedBytes <= 0), where an empty file is the only
        // case that can be rejected.
        if (part.length() == 0L) {
            Log.e(TAG, "Refusing to promote empty download: $finalName")
            part.delete()
            return false
        }

        // Any existing final file is deleted first, because File.renameTo does not promise to
        // replace an existing target.
        if (finalFile.exists()) {
            finalFile.delete()
        }
        // If the rename fails, the part stays on disk and false is returned. The retry then
        // discards the part when it re-enqueues.
        if (!part.renameTo(finalFile)) {
            Log.e(TAG, "Failed to rename ${part.name} to $finalName")
            return false
        }

        Log.i(TAG, "Download complete: $finalName (${finalFile.length()} bytes)")
        return true
    }

    /**
     * Promote a .part file whose DownloadManager record reports success.
     * The final filename is derived by stripping the .part suffix, matching
     * how downloads are enqueued.
     *
     * Only called for parts DownloadManager owns (see [sweepCompletedDownloads]).
     */
    private fun promotePartFile(file: File, expectedBytes: Long): Boolean {
        // Works from the path alone, with no URL, so it can promote records whose URL is no longer
        // in the tracking maps.
        val dir = file.parentFile
        // Strips the suffix, e.g. "clip.mp4.part" becomes "clip.mp4" in the same directory.
        val finalName = file.name.removeSuffix(PART_SUFFIX)
        val finalFile = File(dir, finalName)

        // If we know the declared length, refuse to promote a file that does
        // not match it rather than landing a truncated download under its real
        // name. Empty parts are always rejected.
        if (expectedBytes > 0 && file.length() != expectedBytes) {
            Log.e(TAG, "Refusing to promote truncated download: $finalName has " +
                    "${file.length()} of $expectedBytes bytes — deleting so it is re-fetched")
            file.delete()
            return false
        }

        if (file.length() == 0L) {
            Log.e(TAG, "Refusing to promote empty download: $finalName")
            file.delete()
            return false
        }

        // Cleared for the same reason as in promoteCompletedDownload: renameTo may not overwrite.
        if (finalFile.exists()) finalFile.delete()
        if (!file.renameTo(finalFile)) {
            Log.e(TAG, "Failed to rename ${file.name} to $finalName")
            return false
        }

        Log.i(TAG, "Download complete (swept): $finalName (${finalFile.length()} bytes)")
        return true
    }

    /**
     * Retries all previously-failed downloads. Called when network connectivity is restored
     * and after a progress check.
     * Gives up on URLs whose retry count exceeds MAX_RETRIES.
     * Before retrying, deletes any file left under the final filename.
     */
    internal fun retryFailedDownloads(context: Context) {
        // Returns before touching DownloadManager when nothing is waiting.
        if (pendingRetryUrls.isEmpty()) return
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The keys are copied into a list first, because enqueueSingleDownload removes entries
        // from the map during the loop.
        val urlsToRetry = Collections.list(pendingRetryUrls.keys())
        Log.i(TAG, "Retrying ${urlsToRetry.size} failed downloads")
        for (url in urlsToRetry) {
            val count = retryCounts[url] ?: 0
            // URLs with a count from 0 through 3 are re-enqueued, and any URL above that is
            // dropped from the retry set.
            if (count <= MAX_RETRIES) {
                Log.i(TAG, "Retrying download (attempt $count/$MAX_RETRIES): ${FileUtils.getFileNameFromUrl(url)}")
                val fileName = FileUtils.getFileNameFromUrl(url)
                // This path has no suffix, so it is the file under the real name. The stale part
                // itself is discarded inside enqueueSingleDownload.
                val finalFile = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
                if (finalFile.exists()) {
                    finalFile.delete()
                    Log.d(TAG, "Deleted partial file before retry: $fileName")
                }
                // On success the URL leaves pendingRetryUrls inside enqueueSingleDownload. On
                // failure it stays and is tried again on the next pass.
                enqueueSingleDownload(context, downloadManager, url)
            } else {
                pendingRetryUrls.remove(url)
                Log.e(TAG, "Giving up on download after $MAX_RETRIES retries: ${FileUtils.getFileNameFromUrl(url)}")
            }
        }
    }

    /**
     * Cancels all tracked DownloadManager tasks, deletes their partial files
     * and clears all tracking state.
     */
    fun cancelAllDownloads(context: Context) {
        // Only downloads in activeDownloadIds are removed from DownloadManager. Records this
        // object no longer tracks are left alone.
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        for ((downloadId, url) in activeDownloadIds) {
            downloadManager.remove(downloadId)
            // Delete the partial file so it can't be mistaken for a cached file next session.
            partFile(context, url).delete()
        }
        // Retry counts are cleared too, so a later enqueue of the same URLs starts from zero
        // attempts.
        pendingDownloads.clear()
        activeDownloadIds.clear()
        lastBytesMap.clear()
        lastProgressTime.clear()
        pendingRetryUrls.clear()
        retryCounts.clear()
        Log.d(TAG, "Cancelled all downloads")
    }

    /**
     * Works even when nothing is pending. The part is still deleted and the retry state dropped,
     * so a URL that is only awaiting a retry is cancelled as well.
     */
    fun cancelDownload(context: Context, url: String) {
        val downloadId = pendingDownloads[url]
        if (downloadId != null) {
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.remove(downloadId)
            cleanupDownloadTracking(url, downloadId)
        }
        partFile(context, url).delete()
        pendingRetryUrls.remove(url)
        retryCounts.remove(url)
        Log.d(TAG, "Cancelled download: $url")
    }

    /**
     * Deletes orphaned `.part` files left in the downloads directory once they
     * exceed [ORPHAN_AGE_MS].
     *
     * Only a .part that is no longer tracked by DownloadManager and is older
     * than the orphan age is removed; tracked or fresh partials are kept.
     *
     * @return the number of orphaned partial files deleted.
     */
    fun cleanupOrphanedParts(context: Context): Int {
        // Any exception is logged and reported as zero deletions.
        return try {
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: return 0
            // listFiles returns null when the directory cannot be read, and this is treated as
            // nothing to clean.
            val parts = dir.listFiles { f -> f.isFile && f.name.endsWith(PART_SUFFIX) }
                ?: return 0
            if (parts.isEmpty()) return 0

            // A single DownloadManager query serves every part checked in the loop below.
            val tracked = knownPartPaths(context)

            val now = System.currentTimeMillis()
            // Example: now = 100,000,000 ms gives a cutoff of 78,400,000 ms. A part modified at
            // 80,000,000 ms is kept, and one modified at 70,000,000 ms is deleted.
            val cutoff = now - ORPHAN_AGE_MS

            var deleted = 0
            for (part in parts) {
                if (part.absolutePath in tracked) continue
                if (part.lastModified() > cutoff) continue
                // Only successful deletes are counted in the returned total.
                if (part.delete()) {
                    deleted++
                    Log.i(TAG, "Deleted orphaned partial: ${part.name} (${part.length()} bytes)")
                }
            }
            deleted
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning orphaned partials: ${e.message}", e)
            0
        }
    }

    /**
     * Resets retry counts only. Pending downloads and the retry set are untouched.
     */
    fun clearCompleted() {
        retryCounts.clear()
    }

    /**
     * Enqueues downloads for all URLs that are not already downloaded or in-progress.
     *
     * @param context Android context
     * @param urls    List of download URLs
     * @param force   When true, bypasses the FS existence check so URLs are enqueued
     *                even if their file is already on disk. Pending downloads are
     *                still skipped. Default: false.
     * @param onProgress Invoked with the current (downloaded, total) counts after the new
     *                   downloads are enqueued, or when there is nothing to enqueue.
     */
    fun enqueueDownloads(
        context: Context,
        urls: List<String>,
        force: Boolean = false,
        onProgress: ((Int, Int) -> Unit)? = null
    ) {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // A URL is kept only if it is neither on disk (unless forced) nor already pending. A URL
        // that is only awaiting a retry can still be enqueued here.
        val urlsToDownload = urls.filter { url ->
            val fileName = FileUtils.getFileNameFromUrl(url)
            val fileInExternal = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)

            // force bypasses only this on-disk check. It never replaces a pending download.
            if (!force && fileInExternal.exists() && fileInExternal.length() > 0) {
                Log.d(TAG, "File already exists, skipping: $fileName (${fileInExternal.length()} bytes)")
                return@filter false
            }

            if (pendingDownloads.containsKey(url)) {
                Log.d(TAG, "Download already pending, skipping: $fileName")
                return@filter false
            }

            true
        }

        // The total reported here is urls.size, matching what getTotalProgress returns for the
        // same list.
        if (urlsToDownload.isEmpty()) {
            Log.d(TAG, "All files already downloaded or pending")
            // Nothing to enqueue, but there may already be known progress to report.
            if (onProgress != null) {
                // getTotalProgress also polls pending downloads and runs retries, so this call can
                // change state even though nothing new was enqueued.
                onProgress.invoke(getTotalProgress(context, urls).first, urls.size)
            }
            return
        }

        Log.d(TAG, "Enqueuing ${urlsToDownload.size} new downloads out of ${urls.size} total")

        // A failed enqueue returns null and leaves the URL untracked, so the next enqueueDownloads
        // call tries it again.
        urlsToDownload.forEach { url -> enqueueSingleDownload(context, downloadManager, url) }

        Log.d(TAG, "Total pending downloads: ${pendingDownloads.size}")

        // Report the current progress once the batch is enqueued.
        val (downloaded, total) = getTotalProgress(context, urls)
        onProgress?.invoke(downloaded, total)
    }

    /**
     * Returns the download status and progress for a given URL.
     *
     * Query-before-remove pattern: we check DownloadManager status before removing
     * pendingDownloads entries, so the caller can distinguish NOT_FOUND (already
     * released) from a still-running PENDING/DOWNLOADING state.
     */
    fun getDownloadStatus(context: Context, url: String): DownloadStatus {
        // NOT_FOUND covers both a URL that was never enqueued and one whose tracking was already
        // released.
        val downloadId = pendingDownloads[url] ?: return DownloadStatus.NOT_FOUND
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // Query FIRST — do not remove from pendingDownloads before we know DM's current state.
        // This prevents premature removal when the download is still running.
        val cursor = downloadManager.query(DownloadManager.Query().setFilterById(downloadId))

        try {
            // A null or empty cursor means DownloadManager has no record for this ID.
            if (cursor == null || !cursor.moveToFirst()) {
                // DownloadManager no longer tracks this ID — safe to clean up maps.
                cleanupDownloadTracking(url, downloadId)
                return DownloadStatus.NOT_FOUND
            }

            // A missing column makes getColumnIndexOrThrow throw, which the catch below turns into
            // UNKNOWN.
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val bytesSoFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val bytesTotal = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))

            return when (status) {
                DownloadManager.STATUS_PENDING -> DownloadStatus.PENDING
                DownloadManager.STATUS_RUNNING -> {
                    // Example: 512 of 2048 bytes gives 25. A total of zero or below, meaning the
                    // size is not yet known, gives 0.
                    val progress = if (bytesTotal > 0) ((bytesSoFar * 100) / bytesTotal).toInt() else 0
                    // The stall timer advances only when this is polled. A download that is never
                    // polled is never judged stalled.
                    if (isStalled(context, downloadManager, url, downloadId, bytesSoFar)) {
                        DownloadStatus.FAILED
                    } else {
                        DownloadStatus.DOWNLOADING(progress)
                    }
                }
                DownloadManager.STATUS_PAUSED -> {
                    val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                    Log.w(TAG, "Download paused (${pauseReasonName(reason)}): ${FileUtils.getFileNameFromUrl(url)} " +
                        "— $bytesSoFar/$bytesTotal bytes")
                    // A pause without byte progress past the stall timeout counts as a
                    // failure, so the download is cancelled and re-enqueued.
                    if (isStalled(context, downloadManager, url, downloadId, bytesSoFar)) {
                        DownloadStatus.FAILED
                    } else {
                        DownloadStatus.PAUSED(reason)
                    }
                }
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // Promote the .part to its final filename — only now is it safe
                    // for the file to be visible to media loading. The declared
                    // length guards against promoting a silently-truncated download.
                    val promoted = promoteCompletedDownload(context, url, bytesTotal)
                    // Tracking is cleared whether or not the promotion worked. The completed
                    // DownloadManager record itself is not removed here.
                    cleanupDownloadTracking(url, downloadId)
                    if (promoted) {
                        DownloadStatus.COMPLETED
                    } else {
                        // Rename/size failed — schedule a retry.
                        val retries = retryCounts[url] ?: 0
                        if (retries < MAX_RETRIES) {
                            retryCounts[url] = retries + 1
                            pendingRetryUrls[url] = true
                        }
                        DownloadStatus.FAILED
                    }
                }
                DownloadManager.STATUS_FAILED -> {
                    val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                    Log.e(TAG, "Download failed for $url, reason: $reason")
                    // Delete the partial so a failed transfer is never promoted.
                    partFile(context, url).delete()
                    cleanupDownloadTracking(url, downloadId)

                    // Track retry attempt for this URL
                    val retries = retryCounts[url] ?: 0
                    // Example: a first failure moves the count from 0 to 1 and schedules retry
                    // 1/3. A fourth failure finds the count at 3 and schedules nothing.
                    if (retries < MAX_RETRIES) {
                        retryCounts[url] = retries + 1
                        Log.i(TAG, "Scheduling retry ${retries + 1}/$MAX_RETRIES for: ${FileUtils.getFileNameFromUrl(url)}")
                        pendingRetryUrls[url] = true
                    } else {
                        Log.e(TAG, "Max retries ($MAX_RETRIES) reached for: ${FileUtils.getFileNameFromUrl(url)}")
                    }
                    DownloadStatus.FAILED
                }
                else -> DownloadStatus.UNKNOWN
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking download status for $url", e)
            return DownloadStatus.UNKNOWN
        } finally {
            // The finally block closes the cursor on every return path, including the early
            // NOT_FOUND one.
            cursor?.close()
        }
    }

    /**
     * Returns (downloadedCount, totalCount) for the given URL list.
     */
    fun getTotalProgress(context: Context, allUrls: List<String>): Pair<Int, Int> {
        val total = allUrls.size
        // An empty list returns (0, 0) without running any retries.
        if (total == 0) return Pair(0, 0)
        var downloaded = 0

        for (url in allUrls) {
            val fileName = FileUtils.getFileNameFromUrl(url)
            val fileInExternal = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)

            // Only a non-empty file under the final name counts as downloaded.
            if (fileInExternal.exists() && fileInExternal.length() > 0) {
                // File is already on disk — count it
                downloaded++
                // Clean up tracking for this URL since it's done
                pendingDownloads.remove(url)?.let { downloadId ->
                    activeDownloadIds.remove(downloadId)
                    lastBytesMap.remove(downloadId)
                    lastProgressTime.remove(downloadId)
                }
                continue
            }

            // File not on disk yet — check DownloadManager status directly
            val downloadId = pendingDownloads[url]
            if (downloadId != null) {
                // getDownloadStatus may promote the part to its final name, which is why the file
                // is checked again after COMPLETED.
                when (val status = getDownloadStatus(context, url)) {
                    is DownloadStatus.COMPLETED -> {
                        if (fileInExternal.exists() && fileInExternal.length() > 0) {
                            downloaded++
                        }
                    }
                    is DownloadStatus.DOWNLOADING -> {
                        Log.d(TAG, "Downloading $fileName: ${status.progress}%")
                    }
                    is DownloadStatus.PENDING -> {
                        Log.d(TAG, "Download pending for $fileName")
                    }
                    is DownloadStatus.PAUSED -> {
                        Log.w(TAG, "Download paused for $fileName (${pauseReasonName(status.reason)})")
                    }
                    is DownloadStatus.FAILED -> {
                        Log.w(TAG, "Download failed for $fileName — awaiting retry")
                    }
                    is DownloadStatus.NOT_FOUND -> {
                        Log.w(TAG, "Download not found in system for $fileName")
                    }
                    else -> {
                        Log.d(TAG, "Download status for $fileName: $status")
                    }
                }
            }
        }

        // Retry any downloads that failed this round
        if (pendingRetryUrls.isNotEmpty()) {
            // Runs after this pass has flagged its failures, so a download that failed during this
            // poll is re-enqueued in the same call.
            retryFailedDownloads(context)
        }

        Log.d(TAG, "Progress: $downloaded/$total (pending: ${pendingDownloads.size}, retrying: ${pendingRetryUrls.size})")
        // Files still in flight add nothing to the count; getByteProgress gives the finer,
        // byte-based view.
        return Pair(downloaded, total)
    }

    /**
     * Returns true if any file in [allUrls] has permanently failed (max retries exhausted
     * and nothing pending or retrying).
     */
    fun hasUnrecoverableFailures(allUrls: List<String>, context: Context): Boolean {
        // True as soon as any URL lacks its file, is neither pending nor awaiting retry, and has
        // used all three retries. Example: a fourth failure leaves the count at 3 and schedules
        // nothing, so that URL makes this true.
        return allUrls.any { url ->
            val fileName = FileUtils.getFileNameFromUrl(url)
            val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
            val fileExists = file.exists() && file.length() > 0
            val isPending = pendingDownloads.containsKey(url)
            val isRetrying = pendingRetryUrls.containsKey(url)
            val exhausted = (retryCounts[url] ?: 0) >= MAX_RETRIES

            !fileExists && !isPending && !isRetrying && exhausted
        }
    }

    /**
     * True from a successful enqueue until tracking is cleaned up. A URL waiting only in the retry
     * set returns false.
     */
    fun isDownloading(url: String): Boolean = pendingDownloads.containsKey(url)

    /**
     * Returns the file names (not full URLs) that are still missing or empty in the
     * external files directory.
     */
    fun missingFileNames(context: Context, allUrls: List<String>): List<String> {
        // Returns derived file names, not URLs, and keeps duplicates when two URLs map to the same
        // name.
        return allUrls
            .map { FileUtils.getFileNameFromUrl(it) }
            .filter { fileName ->
                val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
                !file.exists() || file.length() == 0L
            }
    }

    /**
     * Registers a network callback. When connectivity is restored, any failed downloads
     * are automatically retried. Does nothing if a callback is already registered.
     */
    fun registerNetworkListener(context: Context) {
        if (networkCallback != null) return  // already registered

        // The application context is stored instead of the one passed in, so the singleton does
        // not keep the caller's context alive.
        networkContext = context.applicationContext
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            // ConnectivityManager delivers this on its own thread, so these retries can run at the
            // same time as polling from other threads.
            override fun onAvailable(network: Network) {
                Log.i(TAG, "Network available — checking for downloads to resume")
                networkContext?.let { retryFailedDownloads(it) }
            }
        }

        try {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            // Only networks that offer internet capability trigger onAvailable.
            connectivityManager.registerNetworkCallback(request, networkCallback!!)
            Log.d(TAG, "Network callback registered for download resume")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register network callback: ${e.message}", e)
        }
    }

    /** Unregisters the network callback. */
    fun unregisterNetworkListener() {
        // Unregistering goes through the stored application context, since this method receives
        // none.
        networkCallback?.let { cb ->
            try {
                val cm = networkContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                cm?.unregisterNetworkCallback(cb)
                Log.d(TAG, "Network callback unregistered")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to unregister network callback: ${e.message}", e)
            }
        }
        // Both fields are cleared even if unregistering threw, so a later registerNetworkListener
        // installs a fresh callback.
        networkCallback = null
        networkContext = null
    }

    /**
     * Cancels every tracked download (pending, retrying or with a retry count)
     * whose URL is not in [urls], removing its partial file and bookkeeping.
     */
    fun retainDownloads(context: Context, urls: List<String>) {
        // Converted to a set so the subtraction below compares by value, once per tracked URL.
        val retained = urls.toSet()
        // The union covers URLs that are in flight, waiting for a retry, or that still hold a
        // retry count after finishing.
        val trackedUrls = (pendingDownloads.keys + pendingRetryUrls.keys + retryCounts.keys).toSet()

        // Drop queued/failed download tracking for files no longer in scope.
        (trackedUrls - retained).forEach { url ->
            cancelDownload(context, url)
        }
    }

    /**
     * Promotes every .part file whose DownloadManager record reports success
     * to its final filename, so a download that finished while it was not
     * being polled still lands in the cache.
     *
     * @return the number of completed downloads promoted into place.
     */
    fun sweepCompletedDownloads(context: Context): Int {
        // Any exception is logged and reported as zero promotions.
        return try {
            val downloadManager =
                context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val query = DownloadManager.Query()
            var promoted = 0
            downloadManager.query(query)?.use { cursor ->
                val statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val localUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                val totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                // Returning inside use still closes the cursor. Without the status or local URI
                // column, nothing can be matched.
                if (statusIdx < 0 || localUriIdx < 0) return 0
                while (cursor.moveToNext()) {
                    // Only records that DownloadManager reports as successful are candidates for
                    // promotion.
                    if (cursor.getInt(statusIdx) != DownloadManager.STATUS_SUCCESSFUL) continue
                    val localUriStr = cursor.getString(localUriIdx) ?: continue
                    val path = Uri.parse(localUriStr).path ?: continue
                    val partFile = File(path)
                    // Only paths that still carry the part suffix and still exist are promoted, so
                    // files already renamed by a poll are skipped.
                    if (!partFile.name.endsWith(PART_SUFFIX) || !partFile.exists()) continue

                    // Use declared length to reject a silently-truncated download.
                    val totalBytes = if (totalIdx >= 0) cursor.getLong(totalIdx) else -1L
                    if (promotePartFile(partFile, totalBytes)) promoted++
                }
            }
            if (promoted > 0) Log.i(TAG, "Swept $promoted completed download(s) into place")

            promoted
        } catch (e: Exception) {
            Log.e(TAG, "Error sweeping completed downloads: ${e.message}", e)
            0
        }
    }

    /**
     * The status a single poll returns. PENDING, DOWNLOADING and PAUSED mean the transfer is still
     * tracked. COMPLETED, FAILED and NOT_FOUND mean tracking has already been released.
     */
    sealed class DownloadStatus {
        object PENDING : DownloadStatus()
        /**
         * A percentage from 0 to 100, computed in getDownloadStatus. It is 0 when the total size
         * is not yet known.
         */
        data class DOWNLOADING(val progress: Int) : DownloadStatus()
        /** Download was paused — [reason] is a DownloadManager PAUSED_* constant. */
        data class PAUSED(val reason: Int) : DownloadStatus()
        object COMPLETED : DownloadStatus()
        object FAILED : DownloadStatus()
        object NOT_FOUND : DownloadStatus()
        object UNKNOWN : DownloadStatus()
    }

    fun getAllDownloadStatuses(context: Context): Map<String, DownloadStatus> {
        // Only pending URLs are polled. Each poll can promote, fail or release a download,
        // removing it from the key set while associateWith walks it.
        return pendingDownloads.keys.associateWith { url ->
            getDownloadStatus(context, url)
        }
    }

    /**
     * Byte-weighted progress across the whole URL set.
     *
     * Unlike [getTotalProgress] — which needs a file fully on disk before a
     * download counts — every in-flight download contributes
     * `bytes_so_far / total_size`.
     *
     * Returns null when nothing reports a size, so callers can fall back to
     * the file-count progress.
     */
    fun getByteProgress(context: Context, allUrls: List<String>): Pair<Long, Long>? {
        // An empty list gives null, just as an unmeasurable one does, so callers fall back to
        // file-count progress.
        if (allUrls.isEmpty()) return null
        val downloadManager =
            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        var doneBytes = 0L
        var totalBytes = 0L
        var measured = false

        allUrls.forEach { url ->
            val finalFile = finalFile(context, url)
            // A finished file adds its own size to both sums. Example: a 4 MB file counts as 4 MB
            // done of 4 MB.
            if (finalFile.exists() && finalFile.length() > 0) {
                // Finished outright (previous sessions included).
                doneBytes += finalFile.length()
                totalBytes += finalFile.length()
                measured = true
                return@forEach
            }

            // A URL that has no file and is not pending adds nothing to either sum, so the total
            // covers only the URLs that could be measured.
            val downloadId = pendingDownloads[url] ?: return@forEach
            try {
                val cursor =
                    downloadManager.query(DownloadManager.Query().setFilterById(downloadId))
                cursor?.use { c ->
                    if (c.moveToFirst()) {
                        val done = c.getLong(
                            c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        )
                        val total = c.getLong(
                            c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        )
                        if (total > 0) {
                            // Bytes done are capped at the total, e.g. 1100 of 1000 counts as
                            // 1000, so the ratio never exceeds 1.
                            doneBytes += done.coerceAtMost(total)
                            totalBytes += total
                            measured = true
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(
                    TAG,
                    "Could not read byte progress for ${FileUtils.getFileNameFromUrl(url)}: ${e.message}"
                )
            }
        }

        // Returns null when no URL reported a size, matching the empty-list case.
        return if (measured && totalBytes > 0) Pair(doneBytes, totalBytes) else null
    }
}
