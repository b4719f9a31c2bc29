/*
 * Shows download progress for a list of media URLs passed in the arguments, starts those downloads
 * through DownloadManagerHelper, and tells a listener when the wait is over. onViewCreated
 * enqueues the URLs and then starts three paths that can each end the wait: a completion broadcast
 * receiver, a one-second poll, and a global timeout. The poll runs its progress query on a single
 * background thread and posts the result back to the main handler. All three paths lead to
 * completeDownloads, which stops the poll and the timeout, records the sync result once, and calls
 * the listener. onStop pauses only the poll, onResume restarts it, onDestroyView tears down
 * everything but the executor, and onDestroy shuts the executor down.
 */
package com.brivatix.ai.ui.fragments.download

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.brivatix.ai.R
import com.brivatix.ai.data.downloader.DownloadManagerHelper
import com.brivatix.ai.data.settings.BrandingLogo
import com.brivatix.ai.data.state.ContentSyncAck
import com.brivatix.ai.data.state.PlayerStateStore
import java.util.concurrent.Executors

class DownloadFragment : Fragment() {
    /**
     * The URLs come from the arguments, and every progress query, failure check and sync record is
     * computed from this list. It stays empty when no argument list was given, which also keeps
     * onResume from starting a poll.
     */
    private var allUrls: List<String> = emptyList()
    /**
     * Guards recordContentSync so the sync state and any failure report are written at most once
     * per fragment instance, however many completion paths fire.
     */
    private var syncRecorded = false
    private lateinit var progressTextView: TextView
    private lateinit var totalFilesTextView: TextView
    private var listener: OnDownloadsCompleteListener? = null
    /**
     * UI updates, poll rounds and the timeout all run through this main-thread handler, so their
     * decisions happen in order on one thread.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * It has a single thread, so at most one progress query runs at a time and none of them blocks
     * the main thread.
     */
    private val backgroundExecutor = Executors.newSingleThreadExecutor()
    private var progressRunnable: Runnable? = null
    private var globalTimeoutRunnable: Runnable? = null
    private var globalTimeoutPending = false
    private var downloadCompleteReceiver: BroadcastReceiver? = null
    /**
     * This flag is true from startProgressMonitoring until stopProgressMonitoring or
     * completeDownloads. The poll, the executor task and the timeout all check it, so work queued
     * before a stop does nothing.
     */
    private var isMonitoring = false
    private var totalFileCount = 0
    private val PROGRESS_CHECK_INTERVAL_MS = 1000L
    
    /**
     * Global timeout for the entire download operation.
     * If downloads haven't completed after this duration, proceed anyway
     * with whatever content is available on disk.
     */
    private val GLOBAL_TIMEOUT_MS = 300000L

    interface OnDownloadsCompleteListener {
        fun onDownloadsComplete()
    }

    fun setListener(listener: OnDownloadsCompleteListener) {
        this.listener = listener
    }

    /**
     * Compares the lists as sets, so order and duplicates are ignored: [a, b, a] matches [b, a],
     * but [a] does not match [a, b].
     */
    fun hasDownloads(urls: List<String>): Boolean = allUrls.toSet() == urls.toSet()

    /**
     * Adds the URLs not yet in the list and enqueues them as onViewCreated enqueues the first
     * list; the poll and the global timeout then cover the longer list.
     */
    fun addNewDownloads(urls: List<String>) {
        val newUrls = urls.filterNot { it in allUrls }
        if (newUrls.isEmpty()) return
        allUrls = allUrls + newUrls
        totalFileCount = allUrls.size

        Log.d(TAG, "Adding downloads for ${newUrls.size} files: $newUrls")
        DownloadManagerHelper.enqueueDownloads(requireContext(), newUrls) { completed, total ->
            Log.d(TAG, "Progress callback: $completed/$total")
            progressHandler.post {
                if (isAdded) {
                    updateProgressBar(completed.toInt(), total.toInt())
                }
            }
        }
        startProgressMonitoring()
        startGlobalTimeout()
    }

    /**
     * Called when downloads complete (normally, via broadcast, via timeout, or on
     * unrecoverable failures).
     *
     * This method:
     * 1. Records the content sync state and per-file counts
     * 2. Notifies the listener to transition out of download
     *
     * Calling this method MULTIPLE times is safe. recordContentSync is guarded by
     * syncRecorded, and stopProgressMonitoring / cancelGlobalTimeout are all idempotent.
     */
    private fun completeDownloads() {

        // The flag is cleared first so that a poll result or executor task already in flight finds
        // monitoring off and neither reschedules nor completes.
        isMonitoring = false
        cancelGlobalTimeout()
        stopProgressMonitoring()

        // Record the content sync timestamp (only once)
        recordContentSync()

        listener?.onDownloadsComplete()
    }

    /**
     * Records the content sync timestamp after downloads complete (or are skipped
     * due to a timeout). Runs only once per fragment.
     */
    private fun recordContentSync() {
        if (syncRecorded) return
        // The flag is set before the context check, so a call made while detached still uses up
        // the single recording.
        syncRecorded = true
        val ctx = context?.applicationContext ?: run {
            Log.w(TAG, "Fragment detached — cannot record content sync timestamp")
            return
        }
        try {
            // When completed is below total the gap is reported, naming the first missing file: 3
            // of 5 completed gives "(2 of 5 file(s) missing)".
            val (completed, total) = DownloadManagerHelper.getTotalProgress(ctx, allUrls)
            PlayerStateStore(ctx).onContentSynced(completed, total)

            // Report download failure info if any files are missing
            if (completed < total) {
                val missingNames = DownloadManagerHelper.missingFileNames(ctx, allUrls)
                val fileName = missingNames.firstOrNull()
                ContentSyncAck.failed(
                    ctx,
                    "download failed: ${fileName ?: "unknown file"} " +
                        "(${total - completed} of $total file(s) missing)"
                )
            }
        } catch (e: Exception) {
            // A failure while reading progress or storing state is only logged, and
            // completeDownloads still goes on to call the listener.
            Log.e(TAG, "Failed to record content sync timestamp", e)
        }
    }

    private fun registerDownloadReceiver() {
        downloadCompleteReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The download ID is only logged, and every completion broadcast triggers a full
                // recount over allUrls.
                if (intent?.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                    val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    Log.d(TAG, "Download completed, ID: $downloadId")
                    // The work is posted to the handler so it runs in order with the poll and the
                    // timeout, and so it can check that the fragment still has a view and is still
                    // waiting (one completion, however many broadcasts follow it).
                    progressHandler.post {
                        if (isAdded && view != null && isMonitoring) {
                            val (completed, total) = DownloadManagerHelper.getTotalProgress(
                                requireContext(),
                                allUrls
                            )
                            updateProgressBar(completed, total)
                            // With total 0, completed >= total already holds, so the first
                            // broadcast received completes the wait.
                            if (completed >= total) {
                                Log.d(TAG, "All downloads completed via broadcast")
                                completeDownloads()
                            }
                        }
                    }
                }
            }
        }
        // The receiver is registered on the fragment's context and removed in
        // unregisterDownloadReceiver, and the filter admits only DownloadManager completion
        // broadcasts.
        ContextCompat.registerReceiver(
            requireContext(),
            downloadCompleteReceiver!!,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    /**
     * Starts a global timeout that will force-complete downloads after GLOBAL_TIMEOUT_MS.
     * This prevents the player from hanging indefinitely when downloads are blocked.
     */
    private fun startGlobalTimeout() {
        // Cancels any earlier timeout first, so repeated calls never leave two timeout runnables
        // pending.
        cancelGlobalTimeout()
        globalTimeoutRunnable = Runnable {
            // The timeout acts only while monitoring is on. It does nothing after
            // completeDownloads has run, and if it fires while the poll is paused after onStop,
            // onResume runs it again.
            if (isAdded && isMonitoring) {
                val (completed, total) = DownloadManagerHelper.getTotalProgress(
                    requireContext(),
                    allUrls
                )
                // These counts are only logged, because the timeout completes however many files
                // have arrived.
                Log.w(TAG, "Global timeout reached (${GLOBAL_TIMEOUT_MS / 1000}s) — proceeding with $completed/$total downloads")
                completeDownloads()
            } else {
                globalTimeoutPending = true
            }
        }
        progressHandler.postDelayed(globalTimeoutRunnable!!, GLOBAL_TIMEOUT_MS)
        Log.d(TAG, "Global timeout set for ${GLOBAL_TIMEOUT_MS / 1000}s")
    }

    private fun startProgressMonitoring() {
        // Returns at once if monitoring is already on, so onViewCreated and onResume cannot start
        // two poll chains.
        if (isMonitoring) return
        isMonitoring = true

        progressRunnable = object : Runnable {
            override fun run() {
                if (!isMonitoring || !isAdded()) return
                // On the main thread this runnable only hands work to the executor, and the query
                // result is posted back to the handler.
                backgroundExecutor.execute {
                    // Check monitoring state before heavy work in background thread
                    if (!isMonitoring || !isAdded()) return@execute

                    try {
                        // Double-check monitoring state before querying progress
                        if (!isMonitoring || !isAdded()) return@execute

                        val (completed, total) = DownloadManagerHelper.getTotalProgress(
                            requireContext(),
                            allUrls
                        )

                        // The decision is made on the main thread, with isMonitoring checked again
                        // because a stop may have happened while the query ran.
                        progressHandler.post {
                            if (isAdded && view != null && isMonitoring) {
                                updateProgressBar(completed, total)

                                // The total > 0 check keeps an empty list from counting as done
                                // here. For example, 4/4 completes, while 3/4 moves on to the
                                // failure check and then to the next round.
                                if (completed >= total && total > 0) {
                                    Log.d(TAG, "All downloads completed: $completed/$total")
                                    completeDownloads()
                                } else if (DownloadManagerHelper.hasUnrecoverableFailures(allUrls, requireContext())) {
                                    Log.w(TAG, "Unrecoverable download failures detected — proceeding with available content")
                                    completeDownloads()
                                } else {
                                    // The next round is scheduled only after this result is
                                    // handled, so rounds are spaced one second after each result
                                    // rather than on a fixed clock.
                                    progressRunnable?.let { progressHandler.postDelayed(it, PROGRESS_CHECK_INTERVAL_MS) }
                                }
                            } else {
                                Log.w(TAG, "Skipping progress update - fragment not attached or monitoring stopped")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error checking download progress", e)
                        // After an error the chain stays alive by scheduling another round, unless
                        // monitoring stopped in the meantime.
                        if (isMonitoring && isAdded()) {
                            progressRunnable?.let { progressHandler.postDelayed(it, PROGRESS_CHECK_INTERVAL_MS) }
                        }
                    }
                }
            }
        }

        progressHandler.post(progressRunnable!!)
    }

    private fun stopProgressMonitoring() {
        // A round already handed to the executor cannot be removed, so clearing this flag is what
        // makes that round drop its result.
        isMonitoring = false

        progressRunnable?.let {
            progressHandler.removeCallbacks(it)
        }
        progressRunnable = null
    }

    private fun cancelGlobalTimeout() {
        globalTimeoutRunnable?.let { progressHandler.removeCallbacks(it) }
        globalTimeoutRunnable = null
        globalTimeoutPending = false
    }

    private fun unregisterDownloadReceiver() {
        downloadCompleteReceiver?.let {
            try {
                // unregisterReceiver throws for a receiver that is not registered, and that error
                // is caught and logged.
                requireContext().unregisterReceiver(it)
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering download receiver", e)
            }
        }
        downloadCompleteReceiver = null
    }

    @SuppressLint("SetTextI18n")
    private fun updateProgressBar(completed: Int, total: Int) {
        if (!isAdded || view == null) {
            Log.w(TAG, "Cannot update progress - fragment not attached or view is null")
            return
        }

        // Try byte-level progress from DownloadManager; fall back to file-count progress
        val byteProgress = try {
            // The byte progress value is the pair of bytes downloaded and total bytes. Any
            // exception here falls back to file-count progress.
            DownloadManagerHelper.getByteProgress(requireContext(), allUrls)
        } catch (e: Exception) {
            Log.w(TAG, "Byte progress unavailable: ${e.message}")
            null
        }

        // Byte progress is used when available: 512000 of 2048000 bytes gives 25%. Otherwise file
        // counts are used, so 3 of 4 files gives 75%, and no files gives 0.
        val progressPercent = if (byteProgress != null) {
            val (bytesDownloaded, totalBytes) = byteProgress
            ((bytesDownloaded * 100) / totalBytes).toInt().coerceIn(0, 100)
        } else if (total > 0) {
            (completed * 100) / total
        } else {
            0
        }

        try {
            progressTextView.text = "$progressPercent%"
            // The counter always shows file counts, even when the percentage is based on bytes.
            totalFilesTextView.text = "$completed/$total"

            val byteLog = if (byteProgress != null) {
                " [${byteProgress.first / 1024}KB/${byteProgress.second / 1024}KB]"
            } else ""
            Log.d(TAG, "Download progress: $completed/$total ($progressPercent%)$byteLog")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating progress bar", e)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_download, container, false)

        progressTextView = view.findViewById(R.id.progressTextView)
        totalFilesTextView = view.findViewById(R.id.total_files)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.visibility = View.VISIBLE

        BrandingLogo.apply(view.findViewById<ImageView>(R.id.imgLogo))
        // The network listener is registered here and unregistered in onDestroyView, so it lasts
        // exactly as long as the view.
        DownloadManagerHelper.registerNetworkListener(requireContext())

        // Without an argument list nothing is enqueued, polled or timed out, and this fragment
        // never calls the listener.
        arguments?.getStringArrayList(ARG_MESSAGE)?.let { urls ->
            allUrls = urls.toList()
            totalFileCount = urls.size

            Log.d(TAG, "Starting downloads for ${urls.size} files: $urls")
            // Shows 0% and 0/N before any query so the screen has values straight away.
            updateProgressBar(0, totalFileCount)

            Log.d(TAG, "Enqueuing downloads...")
            // The callback's updates are posted to the main handler, and its counts are narrowed
            // with toInt before display.
            DownloadManagerHelper.enqueueDownloads(requireContext(), urls) { completed, total ->
                Log.d(TAG, "Progress callback: $completed/$total")
                progressHandler.post {
                    if (isAdded) {
                        updateProgressBar(completed.toInt(), total.toInt())
                    }
                }
            }

            // The receiver, poll and timeout start after enqueueing. The poll still sees any file
            // that finished before the receiver was registered.
            registerDownloadReceiver()
            startProgressMonitoring()
            startGlobalTimeout()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops all three completion paths, then releases the receiver and the network listener.
        stopProgressMonitoring()
        cancelGlobalTimeout()
        unregisterDownloadReceiver()
        DownloadManagerHelper.unregisterNetworkListener()
        Log.d(TAG, "DownloadFragment view destroyed")
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!backgroundExecutor.isShutdown) {
            backgroundExecutor.shutdown()
        }
    }

    override fun onResume() {
        super.onResume()
        if (allUrls.isNotEmpty() && !isMonitoring && !syncRecorded) {
            Log.d(TAG, "Resuming download monitoring")
            // Picks the poll back up after onStop so progress updates again once the fragment is
            // visible.
            startProgressMonitoring()
            if (globalTimeoutPending) {
                globalTimeoutPending = false
                globalTimeoutRunnable?.let { progressHandler.post(it) }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Only the poll is paused here, while the receiver and the global timeout stay active.
        stopProgressMonitoring()
    }

    companion object {
        private const val TAG = "DownloadFragment"
        private const val ARG_MESSAGE = "download.list"

        fun newInstance(message: List<String>): DownloadFragment {
            return DownloadFragment().apply {
                arguments = Bundle().apply {
                    // The list is copied into an ArrayList because Bundle stores string lists only
                    // in that form, and onViewCreated reads it back under the same key.
                    putStringArrayList(ARG_MESSAGE, ArrayList(message))
                }
            }
        }
    }
}
