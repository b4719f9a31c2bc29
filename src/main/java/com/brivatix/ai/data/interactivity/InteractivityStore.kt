/*
 * Reads the interactivity list from SharedPrefsHelper, parses it with InteractivityMatcher and
 * serves it from memory until the stored string differs. Every query method calls all() first, so
 * a prefs change is picked up on the next lookup without explicit invalidation. It then hands the
 * current list, and RestrictionEngine where restrictions apply, to the matching
 * InteractivityMatcher function. InteractivityScheduler reads specificTimes, recurring and
 * idleTimeoutSeconds from here, so its timers reflect whatever list all() returns at the moment
 * reschedule or armIdleTimeout runs.
 */
package com.brivatix.ai.data.interactivity

import android.util.Log
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.data.restriction.RestrictionEngine
import com.brivatix.ai.domain.model.interactivity.Interactivity
import com.brivatix.ai.domain.model.interactivity.Trigger
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The single read boundary for the `interactivity` JSON array, stored in [SharedPrefsHelper]
 * under `device.details.interactivity`.
 *
 * The raw prefs string is cached and re-parsed only when it changes, so repeated lookups read the
 * in-memory list rather than re-deserialising every time. The trigger / restriction matching lives
 * in [InteractivityMatcher]; this class is a thin, cached delegate.
 */
@Singleton
class InteractivityStore @Inject constructor(
    private val prefs: SharedPrefsHelper,
    private val restrictionEngine: RestrictionEngine,
) {
    /** The last raw prefs string we parsed, so we only re-parse on change. */
    @Volatile private var cachedJson: String? = null
    /**
     * Returned unchanged by all() while the prefs string matches cachedJson; it stays empty until
     * the first non-empty read.
     */
    @Volatile private var cached: List<Interactivity> = emptyList()

    // ── Parse / cache ────────────────────────────────────────────────────────────────────────────

    /** All interactivity items, re-parsed only when the raw prefs string changed. */
    fun all(): List<Interactivity> {
        // The prefs key is read afresh on every call; only the parse step is cached, so each
        // lookup still costs one prefs read.
        val raw = prefs.getString("device.details.interactivity")
        // A missing or empty string returns an empty list without touching the cache, so the
        // earlier parse and cachedJson stay held.
        if (raw.isNullOrEmpty()) return emptyList()
        // Plain string equality decides a reparse: any textual change, even whitespace, runs a
        // full InteractivityMatcher.parse, while identical text reuses cached.
        if (raw != cachedJson) {
            cached = InteractivityMatcher.parse(raw)
            cachedJson = raw
            Log.i(TAG, "parsed ${cached.size} interactivity item(s)")
        }
        return cached
    }

    /** Look up an item by its `id`. */
    fun byId(id: String?): Interactivity? =
        id?.takeIf { it.isNotEmpty() }?.let { target -> all().firstOrNull { it.id == target } }

    /** Drop the cache so the next access re-reads prefs. */
    fun invalidate() {
        // Nulling cachedJson makes the next all() see a mismatch and parse again, even when prefs
        // are unchanged.
        cachedJson = null
        cached = emptyList()
    }

    // ── Triggers ─────────────────────────────────────────────────────────────────────────────────

    /** The primary trigger on [interactivity], or null. */
    fun primaryTrigger(interactivity: Interactivity): Trigger? = InteractivityMatcher.primaryTrigger(interactivity)

    /** Items a tap at ([x],[y]) on a [screenW]x[screenH] screen lands on. */
    fun matchTouch(
        x: Float,
        y: Float,
        screenW: Int,
        screenH: Int,
        tags: List<String>? = null,
    ): List<Interactivity> = InteractivityMatcher.matchTouch(restrictionEngine, all(), x, y, screenW, screenH, tags)

    /** Items bound to [key]. */
    fun matchKeyPress(key: String, tags: List<String>? = null): List<Interactivity> =
        InteractivityMatcher.matchKeyPress(restrictionEngine, all(), key, tags)

    /** Items bound to the local API [value]. */
    fun matchLocalApi(value: String, tags: List<String>? = null): List<Interactivity> =
        InteractivityMatcher.matchLocalApi(restrictionEngine, all(), value, tags)

    /** `specific_time` items paired with their local date-time. See [InteractivityMatcher.specificTimes]. */
    fun specificTimes(): List<Pair<Interactivity, String>> = InteractivityMatcher.specificTimes(all())

    /** `recurring` items paired with their recurrence keyword. See [InteractivityMatcher.recurring]. */
    fun recurring(): List<Pair<Interactivity, String>> = InteractivityMatcher.recurring(all())

    // ── Operational ──────────────────────────────────────────────────────────────────────────────

    /** True if any item is bound to the local HTTP API. */
    fun usesLocalApi(): Boolean = all().any { !it.localApi.isNullOrEmpty() }

    /** The idle timeout (seconds), if any item carries one (see [InteractivityMatcher.idleTimeoutSeconds]). */
    fun idleTimeoutSeconds(): Int? = InteractivityMatcher.idleTimeoutSeconds(all())

    /** The item used for the idle timeout (see [InteractivityMatcher.idleTimeoutItem]). */
    fun idleTimeoutItem(): Interactivity? = InteractivityMatcher.idleTimeoutItem(all())

    /** `on_demand` items. */
    fun onDemand(): List<Interactivity> = InteractivityMatcher.onDemand(all())

    /** Whether [interactivity] is open to [tags] now (delegates to [RestrictionEngine]). */
    fun isAllowedNow(interactivity: Interactivity, tags: List<String>? = null): Boolean =
        InteractivityMatcher.isAllowedNow(restrictionEngine, interactivity, tags)

    companion object {
        private const val TAG = "InteractivityStore"
    }
}
