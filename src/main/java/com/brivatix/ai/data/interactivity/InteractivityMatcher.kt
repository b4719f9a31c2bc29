/*
 * Turns a JSON interactivity payload into a list of items, then answers input events and
 * scheduling questions about that list without keeping any state between calls. Touch, key and
 * local-API calls first pick the items whose trigger matches the input. They then keep only the
 * items that pass the restriction-group gate, which is evaluated through the given
 * RestrictionEngine. Last, they cut the ordered result at the first item that does not propagate.
 * Time-based helpers read the same parsed items to build TimedEvent instances and to find the
 * shortest idle timeout.
 */
package com.brivatix.ai.data.interactivity

import android.util.Log
import com.google.gson.Gson
import com.brivatix.ai.data.restriction.RestrictionEngine
import com.brivatix.ai.domain.model.interactivity.ControlRegion
import com.brivatix.ai.domain.model.interactivity.Interactivity
import com.brivatix.ai.domain.model.interactivity.InteractivityData
import com.brivatix.ai.domain.model.interactivity.RestrictionGroup
import com.brivatix.ai.domain.model.interactivity.Trigger

/** A clock-driven activation: the interactivity and its time spec or recurrence keyword. */
typealias TimedEvent = Pair<Interactivity, String>

/**
 * Stateless logic for the media-player interactivity concept. It matches interactivity items
 * against touch, key-press and local-API input, gates them with the [RestrictionEngine] (an
 * interaction only takes effect while it is allowed *now*) and builds [TimedEvent] instances for
 * time-based triggers.
 *
 * Grouping operator default is *all* (AND).
 */
object InteractivityMatcher {

    private const val TAG = "InteractivityMatcher"
    /**
     * Top-level groups are evaluated at depth 0, so at most eleven nesting levels are checked
     * before the cap applies.
     */
    private const val MAX_GROUP_DEPTH = 10
    /**
     * One Gson instance serves every parse call, and Gson instances can be shared across threads.
     */
    private val gson = Gson()

    // region Parsing

    /**
     * Parse the interactivity JSON payload, dropping items without an id and paused items.
     * Returns an empty list on any parse failure.
     */
    fun parse(json: String): List<Interactivity> = try {
        // A blank payload makes Gson return null, and the safe call plus orEmpty turn that into an
        // empty list instead of an exception.
        gson.fromJson(json, InteractivityData::class.java)
            ?.interactivity
            .orEmpty()
            .filter { it.id.isNotEmpty() && !it.pause }
    } catch (e: Exception) {
        // Only the payload length is logged, so the JSON body itself never reaches the log.
        Log.e(TAG, "failed to parse interactivity payload (${json.length} chars)", e)
        emptyList()
    }

    // endregion

    // region Gating (restrictions / schedule)

    /**
     * True if the interactivity is allowed to take effect *now*.
     *
     * An `alwaysPlay` schedule bypasses restrictions. The restriction groups (sibling/nested,
     * per-group `AND`/`OR`) are AND-ed across the top level; each group is OR-ed internally when
     * its operator is "or". An interactivity with no restriction groups is allowed.
     */
    fun isAllowedNow(
        engine: RestrictionEngine,
        interactivity: Interactivity,
        tags: List<String>? = null
    ): Boolean {
        // A missing schedule or a null alwaysPlay flag falls through to the restriction check,
        // because only an explicit true bypasses it.
        if (interactivity.schedule?.alwaysPlay == true) return true
        val groups = interactivity.restrictionGroups.orEmpty()
        if (groups.isEmpty()) {
            Log.d(TAG, "'${interactivity.name}' has no restriction groups — allowing")
            return true
        }
        // Top-level groups are AND-ed, and all stops at the first group that fails.
        val allowed = groups.all { isGroupSatisfied(engine, it, tags, depth = 0) }
        Log.i(TAG, "gate for '${interactivity.name}' (${interactivity.id}) = $allowed")
        return allowed
    }

    /**
     * Recursively evaluates one group, threading the depth downward so that the cap at the top of
     * the method ends deep nesting.
     */
    private fun isGroupSatisfied(
        engine: RestrictionEngine,
        group: RestrictionGroup,
        tags: List<String>?,
        depth: Int
    ): Boolean {
        // A group past the cap counts as satisfied whatever it contains, so its subtree is never
        // evaluated.
        if (depth > MAX_GROUP_DEPTH) {
            Log.e(TAG, "restriction group nested deeper than $MAX_GROUP_DEPTH — treating as satisfied")
            return true
        }

        // Checks are evaluated lazily so that any/all can stop early.
        val checks = group.restrictions.orEmpty().map { restriction ->
            { engine.evaluateRestriction(restriction, tags) }
        } + group.groups.orEmpty().map { child ->
            { isGroupSatisfied(engine, child, tags, depth + 1) }
        }
        // This early return is needed because any on an empty list is false, so without it an
        // empty OR group would block the item while an empty AND group passes.
        if (checks.isEmpty()) return true
        // A null operator makes the safe call yield null, and null equals "OR" is false, so null,
        // "and" or any unknown text falls to AND. " or " matches after trimming.
        return if (group.operator?.trim().equals("OR", ignoreCase = true)) {
            checks.any { it() }
        } else {
            checks.all { it() }   // default & explicit AND
        }
    }

    // endregion

    // region Passive triggers (match at input time, then gate)

    /** Interactivities enabled by a key press whose gate is open now (propagation capped). */
    fun matchKeyPress(
        engine: RestrictionEngine,
        items: List<Interactivity>,
        key: String,
        tags: List<String>? = null
    ): List<Interactivity> {
        // Both the received key and the configured keys are trimmed and lower-cased, so " Enter"
        // matches a configured "ENTER".
        val k = key.trim().lowercase()
        if (k.isEmpty()) return emptyList()
        // Because of the && short-circuit, the gate is evaluated only for items whose key matched.
        // The items keep their list order, which decides where propagation cuts.
        val matches = items.filter { item ->
            item.keyPress.orEmpty().any { it.trim().lowercase() == k } &&
                isAllowedNow(engine, item, tags)
        }
        return propagated(matches)
    }

    /**
     * Interactivities enabled by an incoming local-API call whose gate is open now (propagation
     * capped). An empty received [value] matches nothing (see [localApiMatches]).
     */
    fun matchLocalApi(
        engine: RestrictionEngine,
        items: List<Interactivity>,
        value: String,
        tags: List<String>? = null
    ): List<Interactivity> {
        // Only the received value is trimmed here, and localApiMatches trims each pattern itself.
        val v = value.trim()
        if (v.isEmpty()) return emptyList()
        val matches = items.filter { item ->
            item.localApi.orEmpty().any { localApiMatches(it, v) } &&
                isAllowedNow(engine, item, tags)
        }
        return propagated(matches)
    }

    /**
     * Is a received local-API [received] value a match for a configured [pattern]?
     *
     * Matching is case-insensitive and substring-based; failing that, the pattern is tried as a
     * case-insensitive regex. A blank pattern never matches, and an invalid regex does not match.
     */
    internal fun localApiMatches(pattern: String, received: String): Boolean {
        val p = pattern.trim()
        if (p.isEmpty()) return false
        // The substring test runs first, so "play" matches "PLAY_VIDEO", and a pattern containing
        // regex symbols still matches where its literal text appears.
        if (received.contains(p, ignoreCase = true)) return true
        return try {
            // A regex must match the whole received value: "vol\d+" matches "VOL42" but not "set
            // VOL42". A malformed pattern throws, and the catch turns that into false.
            Regex(p, RegexOption.IGNORE_CASE).matches(received)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Interactivities hit by a touch at ([x], [y]) on a [screenW]x[screenH] display whose gate is
     * open now (propagation capped). Only items that enable [Interactivity.touchRegion] and declare
     * at least one control region are considered.
     */
    fun matchTouch(
        engine: RestrictionEngine,
        items: List<Interactivity>,
        x: Float,
        y: Float,
        screenW: Int,
        screenH: Int,
        tags: List<String>? = null
    ): List<Interactivity> {
        // Any later division or scaling would be meaningless with a zero or negative dimension, so
        // such a touch is dropped before any region is tested.
        if (screenW <= 0 || screenH <= 0) {
            Log.w(TAG, "touch ignored: screen reported as ${screenW}x$screenH")
            return emptyList()
        }

        // Items that have the touchRegion flag set but a null or empty control list never reach
        // hit-testing.
        val touchables = items.filter { it.touchRegion && !it.control.isNullOrEmpty() }
        if (touchables.isEmpty()) {
            Log.d(TAG, "touch at ($x,$y): no item declares a touch region")
            return emptyList()
        }

        // Any one control region being hit is enough, and the gate is consulted only for items
        // that were hit.
        val matches = touchables.filter { item ->
            item.control.orEmpty().any { contains(it, item, x, y, screenW, screenH) } &&
                isAllowedNow(engine, item, tags)
        }
        if (matches.isEmpty()) {
            Log.i(TAG, "touch at ($x,$y) on ${screenW}x$screenH matched none of ${touchables.size} touch-region item(s)")
        }
        // Propagation applies even when nothing matched, and then it simply returns the empty
        // list.
        return propagated(matches)
    }

    // endregion

    // region Triggers

    /**
     * Recurring time-based events, at most one per interactivity. A recurrence is encoded on the
     * interactivity's *restrictions* (not its schedule): the first time-type restriction whose
     * normalised operator is a recurrence operator is used.
     */
    fun recurring(items: List<Interactivity>): List<TimedEvent> = items.mapNotNull { item ->
        val recurrence = item.restrictionGroups.orEmpty()
            .flatMap { it.restrictions.orEmpty() }
            .firstOrNull {
                // Only restrictions sitting directly in top-level groups are searched, not those
                // in nested child groups, and the group operators play no part here.
                it.type.equals("time", ignoreCase = true) &&
                    it.operator.normalizeOperator() in RestrictionEngine.RECURRENCE_OPERATORS
            }
        // The normalised operator is passed on, so "Every_Day " in the payload reaches the
        // scheduler as "every-day".
        recurrence?.let { item to it.operator.normalizeOperator() }
    }

    /** One event per `specificTime` entry of each interactivity. */
    fun specificTimes(items: List<Interactivity>): List<TimedEvent> = items.flatMap { item ->
        item.specificTime.orEmpty().map { item to it }
    }

    /** Items flagged `onDemand`. */
    fun onDemand(items: List<Interactivity>): List<Interactivity> =
        items.filter { it.onDemand }

    /**
     * The idle-timeout driver: the item with the *smallest* positive `interactivityTimeout`.
     * Null when none set a timeout.
     */
    fun idleTimeoutItem(items: List<Interactivity>): Interactivity? =
        items.filter { (it.interactivityTimeout ?: 0) > 0 }
            .minByOrNull { it.interactivityTimeout ?: 0 }

    /** The smallest positive `interactivityTimeout`, or null when none is set. */
    fun idleTimeoutSeconds(items: List<Interactivity>): Int? =
        items.mapNotNull { it.interactivityTimeout }.filter { it > 0 }.minOrNull()

    // endregion

    // region Helpers

    /** The interactivity's trigger - the first `trigger`. */
    fun primaryTrigger(interactivity: Interactivity): Trigger? = interactivity.triggers.orEmpty().firstOrNull()

    /**
     * Apply propagation semantics to an ordered list of matches: matches are kept in order up to
     * and including the first non-propagating one.
     */
    fun propagated(matches: List<Interactivity>): List<Interactivity> {
        // For matches [A(propagate), B(no propagate), C] the result is [A, B]: the non-propagating
        // item is kept, and everything after it is dropped.
        val out = mutableListOf<Interactivity>()
        for (item in matches) {
            out.add(item)
            if (!item.propagate) break
        }
        return out
    }

    /**
     * Whether the screen point ([x], [y]) lands inside [region].
     *
     * `anyRegion` matches any touch. When present, [ControlRegion.relative] is a rect given as
     * fractions of the screen, scaled straight to the screen. Otherwise the pixel rect is scaled
     * by `screen / item-resolution` when [Interactivity.resolutionWidth]/[Interactivity.resolutionHeight]
     * are positive; otherwise it is treated as already in screen pixels.
     */
    private fun contains(
        region: ControlRegion,
        item: Interactivity,
        x: Float,
        y: Float,
        screenW: Int,
        screenH: Int
    ): Boolean {
        // An anyRegion region matches before any coordinates are read.
        if (region.anyRegion) return true
        val left: Float; val top: Float; val right: Float; val bottom: Float
        val relative = region.relative
        if (relative != null) {
            // Fractions scale directly by the screen size: on a 1920-wide screen, x=0.5 and
            // width=0.25 give a span of 960 to 1440.
            left = relative.x.toFloat() * screenW
            top = relative.y.toFloat() * screenH
            right = (relative.x + relative.width).toFloat() * screenW
            bottom = (relative.y + relative.height).toFloat() * screenH
        } else {
            // A zero or negative design size falls back to the screen size, which makes the scale
            // factor 1.
            val designW = item.resolutionWidth.takeIf { it > 0 } ?: screenW
            val designH = item.resolutionHeight.takeIf { it > 0 } ?: screenH
            // With a 1280x720 design on a 1920x1080 screen, sx is 1.5, so x=100 and width=200
            // become 150 to 450.
            val sx = screenW.toFloat() / designW
            val sy = screenH.toFloat() / designH
            left = region.x * sx
            top = region.y * sy
            right = (region.x + region.width) * sx
            bottom = (region.y + region.height) * sy
        }
        // Both bounds are inclusive, so a touch exactly on an edge hits, and two regions sharing
        // an edge both match there.
        return x in left..right && y in top..bottom
    }

    /**
     * Trims, lower-cases and replaces underscores with hyphens, so operator spellings compare
     * equal whichever of these forms the payload uses.
     */
    private fun String.normalizeOperator(): String = trim().lowercase().replace('_', '-')

    // endregion
}
