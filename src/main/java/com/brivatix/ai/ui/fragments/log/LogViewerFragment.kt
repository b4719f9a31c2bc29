/*
 * Shows log entries from LogQueueManager in a scrolling text view, with buttons to filter by
 * level, refresh and clear. Entries are kept in allLogs, capped at 1000, which is fed by an
 * initial retrieveLogs call and by a callback for each new entry. Every change to the list or to
 * currentFilter re-renders the whole text through displayLogs. onViewCreated binds the views
 * first, because the button and callback setup and the first refresh all touch them.
 */
package com.brivatix.ai.ui.fragments.log

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.brivatix.ai.ResourceIds
import com.brivatix.ai.utils.LogEntry
import com.brivatix.ai.utils.LogLevel
import com.brivatix.ai.utils.LogQueueManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * LogViewerFragment - UI for displaying app logs
 */
@AndroidEntryPoint(Fragment::class)
class LogViewerFragment : Hilt_LogViewerFragment() {

    companion object {
        const val TAG = "LogViewerFragment"
    }

    @Inject lateinit var logManager: LogQueueManager

    private lateinit var logTextView: TextView
    private lateinit var btnClear: Button
    private lateinit var btnRefresh: Button
    private lateinit var btnFilterInfo: Button
    private lateinit var btnFilterWarning: Button
    private lateinit var btnFilterError: Button
    private lateinit var btnFilterAll: Button

    /**
     * Oldest entries come first; both the callback and refreshLogs trim from the front.
     */
    private val allLogs = mutableListOf<LogEntry>()
    /**
     * Null means every level is shown.
     */
    private var currentFilter: LogLevel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(ResourceIds.layout.fragment_log_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logTextView = view.findViewById(ResourceIds.id.logTextView)
        btnClear = view.findViewById(ResourceIds.id.btnClear)
        btnRefresh = view.findViewById(ResourceIds.id.btnRefresh)
        btnFilterInfo = view.findViewById(ResourceIds.id.btnFilterInfo)
        btnFilterWarning = view.findViewById(ResourceIds.id.btnFilterWarning)
        btnFilterError = view.findViewById(ResourceIds.id.btnFilterError)
        btnFilterAll = view.findViewById(ResourceIds.id.btnFilterAll)

        setupButtons()
        setupLogCallback()
        refreshLogs()
    }

    private fun setupButtons() {
        btnClear.setOnClickListener {
            // Only the local copy is emptied; the manager's queue is not touched.
            allLogs.clear()
            logTextView.text = ""
        }

        btnRefresh.setOnClickListener {
            refreshLogs()
        }

        btnFilterInfo.setOnClickListener {
            currentFilter = LogLevel.INFO
            updateFilterButtons()
            displayLogs()
        }

        btnFilterWarning.setOnClickListener {
            currentFilter = LogLevel.WARNING
            updateFilterButtons()
            displayLogs()
        }

        btnFilterError.setOnClickListener {
            currentFilter = LogLevel.ERROR
            updateFilterButtons()
            displayLogs()
        }

        btnFilterAll.setOnClickListener {
            currentFilter = null
            updateFilterButtons()
            displayLogs()
        }

        // Marks the All button as active at start, since currentFilter begins as null.
        updateFilterButtons()
    }

    private fun setupLogCallback() {
        // Subscribe to new logs as they arrive
        logManager.setOnNewLogCallback { logEntry ->
            allLogs.add(logEntry)
            // Keep only last 1000 logs
            if (allLogs.size > 1000) {
                // Each new entry can push the size to at most 1001, so dropping one oldest entry
                // restores the cap.
                allLogs.removeAt(0)
            }
            displayLogs()
        }
    }

    private fun refreshLogs() {
        val logs = logManager.retrieveLogs()
        allLogs.addAll(logs)
        // Keep only last 1000 logs
        if (allLogs.size > 1000) {
            // A batch may exceed the cap by many entries, so the surplus is removed from the
            // front: with 1200 entries, the first 200 go and the newest 1000 remain.
            allLogs.removeAll(allLogs.take(allLogs.size - 1000))
        }
        displayLogs()
    }

    private fun displayLogs() {
        val filtered = if (currentFilter != null) {
            allLogs.filter { it.type == currentFilter }
        } else {
            allLogs
        }

        val sb = StringBuilder()
        for (log in filtered) {
            // This when has no else branch, so it must list every LogLevel value.
            val levelTag = when (log.type) {
                LogLevel.INFO -> "[INFO]"
                LogLevel.WARNING -> "[WARN]"
                LogLevel.ERROR -> "[ERROR]"
            }
            // Each entry becomes one line: timestamp, level tag, name, then message.
            sb.append("${log.date_time} $levelTag ${log.name}: ${log.log}\n")
        }

        logTextView.text = sb.toString()

        // Scroll to bottom
        logTextView.post {
            // Posting delays the scroll until the new text has been laid out, so the bottom is
            // measured with the updated content.
            view?.findViewById<android.widget.ScrollView>(ResourceIds.id.scrollView)?.fullScroll(
                View.FOCUS_DOWN)
        }
    }

    private fun updateFilterButtons() {
        // Highlight the active filter button
        btnFilterInfo.alpha = 0.6f
        btnFilterWarning.alpha = 0.6f
        btnFilterError.alpha = 0.6f
        btnFilterAll.alpha = 0.6f

        when (currentFilter) {
            LogLevel.INFO -> btnFilterInfo.alpha = 1.0f
            LogLevel.WARNING -> btnFilterWarning.alpha = 1.0f
            LogLevel.ERROR -> btnFilterError.alpha = 1.0f
            null -> btnFilterAll.alpha = 1.0f
        }
    }

    override fun onDestroyView() {
        logManager.setOnNewLogCallback { }
        super.onDestroyView()
    }
}
