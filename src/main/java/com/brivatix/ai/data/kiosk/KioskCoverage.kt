/*
 * Records when the kiosk UI starts and stops covering the screen as a bounded list of time
 * periods, and tells listeners of each change. Under the periods lock, set flips the volatile
 * covering flag and opens or closes the last period, then runs the listeners on the main thread,
 * either inline or posted; a posted run that a later change has overtaken is skipped.
 * coveredDuring reads the same periods under that lock to answer overlap questions about past
 * ranges.
 */
package com.brivatix.ai.data.kiosk

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Whether the kiosk UI is drawing, held as a wall-clocked timeline. Listeners registered with
 * [addListener] are notified on the main thread, so callers may flip it from any thread.
 *
 * [coveredDuring] answers whether the kiosk was covered at any point in a time range, not only now.
 */
object KioskCoverage {
    /**
     * When a new period pushes the count past this, the oldest are dropped, so coverage older than
     * the oldest kept period is no longer reported.
     */
    private const val MAX_PERIODS = 50

    @Volatile
    var covering: Boolean = false
        private set

    /** Closed coverage periods as `[from, to]` pairs, plus the open one as `[from, -1]`. */
    private val periods = ArrayDeque<LongArray>()

    fun set(isCovering: Boolean, at: Long = System.currentTimeMillis()) {
        // A repeated value changes nothing and notifies no one, so one true opens one period and
        // the next false closes it.
        synchronized(periods) {
            if (isCovering == covering) {
                return
            }

            covering = isCovering
            if (isCovering) {
                periods.addLast(longArrayOf(at, -1))
                while (periods.size > MAX_PERIODS) {
                    periods.removeFirst()
                }
            } else {
                periods.lastOrNull()?.let {
                    // Only an open period, marked by end -1, is closed; its pair is edited in
                    // place.
                    if (it[1] < 0) {
                        it[1] = at
                    }
                }
            }
        }

        val notify = Runnable {
            // A later change has notified already, or will, so a stale value is not delivered.
            if (covering != isCovering) {
                return@Runnable
            }
            for (listener in listeners) {
                // Failures are swallowed per listener, so one throwing listener does not stop the
                // rest.
                @Suppress("TooGenericExceptionCaught")
                runCatching { listener(isCovering) }
            }
        }

        // On the main thread listeners run before set returns; from any other thread they run
        // later on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notify.run()
        } else {
            main.post(notify)
        }
    }

    /**
     * Was the kiosk covered at any point in `[from, to]`?
     */
    fun coveredDuring(from: Long, to: Long = System.currentTimeMillis()): Boolean {
        synchronized(periods) {
            return periods.any { (start, end) ->
                val currentEnd = if (end < 0) Long.MAX_VALUE else end
                // An open period counts as running forever. Touching ends do not overlap: period
                // [100, 200] and query [200, 300] give 200 > 200, which is false.
                start < to && currentEnd > from
            }
        }
    }

    fun addListener(listener: (Boolean) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Boolean) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Copy-on-write lets the notify loop iterate a snapshot while listeners are added or removed
     * from other threads.
     */
    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
    private val main = Handler(Looper.getMainLooper())
}
