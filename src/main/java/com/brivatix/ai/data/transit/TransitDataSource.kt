/*
 * Watches the transit content provider on its own HandlerThread and passes each new transit string
 * to listeners. start and stop are reference-counted under the object's lock: the first start
 * builds the thread and ContentObserver, and the last stop tears them down. Each change
 * notification, plus one initial read posted by start, runs refresh on that thread. refresh caches
 * non-null, changed values in latestTransitObject before notifying listeners.
 */
package com.brivatix.ai.data.transit

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import java.util.concurrent.CopyOnWriteArrayList

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Observes the transit system content provider and forwards content changes.
 *
 * Registers for change notifications on [TransitContract.CONTENT_URI] and keeps the latest
 * transit data object, notifying registered listeners when it changes.
 */
@Singleton
class TransitDataSource @Inject constructor(
    private val context: Context
) {

    /** Latest transit object seen. Null until a change arrives. */
    @Volatile
    var latestTransitObject: String? = null
        /**
         * Written only by refresh on the observer thread and cleared by stop; Volatile lets the JS
         * bridge and addListener read it from other threads.
         */
        private set

    /**
     * Receives updated transit objects as they arrive from the provider. Provider changes are
     * delivered on the observer's background thread.
     */
    fun interface Listener {
        fun onTransitObjectChanged(transitObject: String?)
    }

    /**
     * These three are set together on the first start after the provider check passes, and nulled
     * together by the final stop.
     */
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var observer: ContentObserver? = null

    /** Active observers. Allows callers to subscribe/unsubscribe without tearing down the thread. */
    private val listeners = CopyOnWriteArrayList<Listener>()

    /**
     * Number of callers that have asked for observation and not yet released it. Starting is
     * reference-counted so multiple subscribers share one thread/observer.
     */
    private var subscribers = 0

    /**
     * Any exception from the package lookup counts as not installed.
     */
    private fun isProviderInstalled(): Boolean =
        runCatching {
            context.packageManager.resolveContentProvider(TransitContract.AUTHORITY, 0) != null
        }.getOrDefault(false)

    private fun readTransitObject(): String? {
        return try {
            // The column name is passed as the selection argument; whatever the provider returns,
            // only the first row is read.
            context.contentResolver.query(
                TransitContract.CONTENT_URI,
                null,
                TransitContract.KEY_TRANSIT_OBJECT,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndex(TransitContract.KEY_TRANSIT_OBJECT)
                    // If the column is missing, getColumnIndex returns -1 and the first column is
                    // read instead.
                    cursor.getString(if (columnIndex >= 0) columnIndex else 0)
                } else null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read ${TransitContract.KEY_TRANSIT_OBJECT}", e)
            // Query failures are logged and reported as null, which refresh treats as no change.
            null
        }
    }

    private fun refresh() {
        // Push only when the value actually changed, then notify the registered listeners.
        val value = readTransitObject() ?: return
        if (value == latestTransitObject) return
        latestTransitObject = value
        for (listener in listeners) {
            // A throwing listener is logged and skipped so the others still receive the value.
            runCatching { listener.onTransitObjectChanged(value) }
                .onFailure { Log.w(TAG, "Transit listener threw", it) }
        }
    }

    /**
     * Register [listener] to be notified of transit object changes, replaying the current value if
     * one is already known.
     */
    fun addListener(listener: Listener) {
        // addIfAbsent keeps a listener from being notified twice per change, though the replay
        // below still runs on every call.
        listeners.addIfAbsent(listener)
        // Replay the latest value so a late subscriber doesn't wait for the next push.
        latestTransitObject?.let(listener::onTransitObjectChanged)
    }

    /** Stop notifying [listener]. */
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Begin observing the transit provider (reference-counted). The `ContentObserver` is only
     * registered on the 0 -> 1 transition. Pairs with [stop].
     */
    @Synchronized
    fun start() {
        // The count rises even when the provider is missing, so each start must be matched by
        // exactly one stop.
        subscribers++
        if (subscribers > 1) return

        // No transit app installed — stay off rather than register an observer on a dead provider.
        if (!isProviderInstalled()) {
            if (!loggedMissing) {
                loggedMissing = true
                Log.i(TAG, "demoTDM not installed (${TransitContract.AUTHORITY}); transit data is off")
            }
            return
        }

        val observerThread = HandlerThread("TransitObserver").apply { start() }
        val observerHandler = Handler(observerThread.looper)

        val contentObserver = object : ContentObserver(observerHandler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                refresh()
            }
        }

        // Fields are stored before registering so stop can still tear down the thread if
        // registration throws.
        thread = observerThread
        handler = observerHandler
        observer = contentObserver

        try {
            context.contentResolver.registerContentObserver(
                TransitContract.CONTENT_URI,
                true,
                contentObserver
            )
            Log.i(TAG, "Observing ${TransitContract.CONTENT_URI}")
        } catch (e: Exception) {
            Log.e(TAG, "Could not observe transit provider — is demoTDM installed?", e)
        }

        // Deliver an initial read of the current provider value.
        observerHandler.post { refresh() }
    }

    /**
     * Release one subscription (reference-counted). Unregisters the observer only when the last
     * subscriber releases. Safe to call even after [start] was skipped because the provider was
     * missing — the counter just decrements and no observer tears down.
     */
    @Synchronized
    fun stop() {
        // Guards against an unmatched stop driving the count negative.
        if (subscribers == 0) return
        subscribers--
        if (subscribers > 0) return

        val contentObserver = observer
        val observerThread = thread
        // Both null means the first start found no provider, so there is nothing to tear down.
        if (contentObserver == null && observerThread == null) return

        contentObserver?.let {
            runCatching { context.contentResolver.unregisterContentObserver(it) }
                .onFailure { e -> Log.w(TAG, "Failed to unregister transit observer", e) }
        }
        observer = null
        handler = null
        observerThread?.quitSafely()
        thread = null
        // Clearing the cache means that after a later start, listeners are notified of the first
        // value read even if it matches the old one.
        latestTransitObject = null
        Log.i(TAG, "Stopped observing transit provider")
    }

    companion object {
        private const val TAG = "TransitDataSource"

        // Logged at most once per process when the provider is absent.
        @Volatile private var loggedMissing = false
    }
}
