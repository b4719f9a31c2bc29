/*
 * Tracks server pushes that still need a content_synced acknowledgement, across three lists:
 * pending, failedPushes and heldPushes. It also builds the ack JSON for those pushes through the
 * private build. expect records a push. drain, unchanged, holdPending, releaseHeld and
 * supersedeHeld then move entries between the lists and return acks for whichever entries leave
 * them. Every method that touches the lists is @Synchronized on this object, so one caller's move
 * finishes before another's starts. failed and applied only send the local CONTENT_APPLIED
 * broadcast and never touch the lists.
 */
package com.brivatix.ai.data.state

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.json.JSONObject

/**
 * The `content_synced` acknowledgement contract.
 *
 * This object owns the full contract:
 *  - the `content_synced` wire event
 *  - the `com.brivatix.ai.action.CONTENT_APPLIED` local broadcast that reports
 *    a finished deferred apply
 *  - the pending-push match/drain state.
 *
 * Pending pushes are tracked as `(receivedAction, sync_id)`.
 *
 * Statuses:
 *  - `"ok"`    — the push was applied
 *  - `"error"` — the push failed; carries an `error` string
 *  - `"held"`  — accepted but not yet applied
 */
object ContentSyncAck {
    /** The wire event action. */
    const val ACTION = "content_synced"
    /**
     * holdPending stamps this status on acks for publishes it sets aside; in every other case
     * build derives ok or error.
     */
    const val STATUS_HELD = "held"
    const val PUBLISH_CAMPAIGN = "publish_campaign"
    /**
     * build keeps at most this many characters of an error string, so a 600-character message is
     * sent as its first 500.
     */
    private const val MAX_ERROR_LENGTH = 500

    /**
     * Callers test a push action against this set with contains, which matches exact,
     * case-sensitive strings.
     */
    val ACK_ON_RECEIPT: Set<String> = setOf(
        "remove_campaign",
        "remove_playlist",
        "remove_content",
        "remove_composition",
        "remove_web_app_instance",
        "create_interactivity",
    )

    /** Local broadcast sent when a deferred content apply finishes or fails. */
    const val ACTION_CONTENT_APPLIED = "com.brivatix.ai.action.CONTENT_APPLIED"

    /**
     * Optional string extra on [ACTION_CONTENT_APPLIED]. Present when the apply
     * failed; absent on success.
     */
    const val EXTRA_ERROR = "error"

    /**
     * Data-class equality covers both fields, so holdPending's removeAll drops entries by value
     * and treats pushes with the same action and sync_id as one.
     */
    private data class Push(
        val receivedAction: String,
        val syncId: String?
    )

    /**
     * Holds pushes recorded by expect, in arrival order, that have not been acknowledged yet;
     * index order decides which publish counts as the last.
     */
    private val pending = ArrayList<Push>()

    /** Broadcasts that a deferred apply failed with [error]. */
    fun failed(context: Context, error: String) = broadcast(context, error)

    /** Broadcast that a deferred publish applied successfully. */
    fun applied(context: Context) = broadcast(context, null)

    /**
     * Sends only within this process; receivers tell success from failure by whether EXTRA_ERROR
     * is present.
     */
    private fun broadcast(context: Context, error: String?) {
        val intent = Intent(ACTION_CONTENT_APPLIED)
        if (error != null) intent.putExtra(EXTRA_ERROR, error)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * A missing, JSON-null or empty sync_id all become null, and build then leaves the sync_id
     * field out of the ack.
     */
    private fun syncId(json: JSONObject) =
        if (!json.isNull("sync_id")) json.optString("sync_id").takeIf { it.isNotEmpty() } else null

    /** Builds the `ok` ack JSON for [push] without sending it. */
    fun build(push: JSONObject): JSONObject =
        build(push.optString("action"), syncId(push))

    /** Records [push] as pending so its ack can be built later. */
    @Synchronized
    fun expect(push: JSONObject) {
        // optString gives an empty string when action is absent, so such a push is still recorded,
        // with an action that never matches PUBLISH_CAMPAIGN.
        val receivedAction = push.optString("action")
        pending.add(Push(receivedAction = receivedAction, syncId = syncId(push)))
    }

    /**
     * Removes the last pending `publish_campaign` entry when it is the only
     * pending publish and returns its `ok` ack.
     *
     * Returns null when no publish or more than one publish is pending, when
     * publishes are held, or when earlier failures are still queued (the entry
     * then joins them).
     */
    @Synchronized
    fun unchanged(): JSONObject? {
        // Finds the newest publish: with pending = [publish A, remove X, publish B] this gives
        // index 2.
        val index = pending.indices.lastOrNull { pending[it].receivedAction == PUBLISH_CAMPAIGN }
            ?: return null
        // In that example publish A at index 0 makes this true, so nothing is removed and both
        // publishes stay pending.
        if (pending.withIndex().any { it.index != index && it.value.receivedAction == PUBLISH_CAMPAIGN }) return null
        // While publishes are held, no confirmation is built and the entry stays pending, to be
        // acknowledged with the held publishes once they are applied.
        if (heldPushes.isNotEmpty()) return null
        val entry = pending.removeAt(index)
        // Earlier failures are still queued; the entry goes behind them.
        if (failedPushes.isNotEmpty()) {
            failedPushes.add(entry)
            return null
        }
        // Only reached when nothing is held and no failures are queued; build gets neither error
        // nor status, so the ack says ok.
        return build(entry.receivedAction, entry.syncId)
    }

    /**
     * Holds entries that drain acked as error, plus entries queued behind them; the next
     * drain(null) acks them ok first and empties this list.
     */
    private val failedPushes = ArrayList<Push>()

    /**
     * Returns the acks for every pending entry and clears the pending list.
     *
     * Without [error], previously failed entries are acked `ok` ahead of the
     * pending ones and forgotten. With [error], the pending entries are acked
     * as errors and remembered as failed.
     */
    @Synchronized
    fun drain(error: String?): List<JSONObject> = if (error == null) {
        // Failures come first: failedPushes = [F] and pending = [P] give ok acks for F, then P.
        val replayed = (failedPushes + pending).map {
            build(it.receivedAction, it.syncId)
        }
        failedPushes.clear()
        pending.clear()
        replayed
    } else {
        // Stored before mapping so the same entries get an ok replay on the next successful drain;
        // the error acks are built from pending before it is cleared.
        failedPushes.addAll(pending)
        pending.map { build(it.receivedAction, it.syncId, error) }.also { pending.clear() }
    }

    /** True when failed entries are still waiting to be acknowledged. */
    @Synchronized
    fun lastPassFailed(): Boolean = failedPushes.isNotEmpty()

    /**
     * Holds publishes set aside by holdPending; while it is non-empty, unchanged returns no ack,
     * and releaseHeld or supersedeHeld empty it.
     */
    private val heldPushes = ArrayList<Push>()

    /**
     * Sets aside every pending [PUBLISH_CAMPAIGN] entry and returns their acks
     * tagged [STATUS_HELD]. Non-publish pushes stay pending.
     */
    @Synchronized
    fun holdPending(): List<JSONObject> {
        // Every publish moves, not just the last: pending [publish A, remove X, publish B] leaves
        // [remove X] and returns two held acks.
        val held = pending.filter { it.receivedAction == PUBLISH_CAMPAIGN }
        heldPushes.addAll(held)
        pending.removeAll(held)
        return held.map { build(it.receivedAction, it.syncId, status = STATUS_HELD) }
    }

    /**
     * Releases every held publish back to the pending list, appended after
     * anything that arrived while it was held.
     */
    @Synchronized
    fun releaseHeld() {
        pending.addAll(heldPushes)
        heldPushes.clear()
    }

    /**
     * Releases the held publishes together with the single pending publish and
     * returns their `ok` acks.
     *
     * When no publish or more than one publish is pending, the held entries go
     * back to the pending list and nothing is returned. While failed entries are
     * queued, the released entries join them and nothing is returned.
     */
    @Synchronized
    fun supersedeHeld(): List<JSONObject> {
        // Copied and cleared first, so every return path below leaves heldPushes empty, with its
        // entries back in pending, queued in failedPushes or acked.
        val wasHeld = heldPushes.toList()
        heldPushes.clear()
        val latestPublishIndex = pending.indices.lastOrNull { pending[it].receivedAction == PUBLISH_CAMPAIGN }
            ?: run {
                pending.addAll(wasHeld)
                return emptyList()
            }
        val olderPublishPending = pending.withIndex()
            .any { it.index != latestPublishIndex && it.value.receivedAction == PUBLISH_CAMPAIGN }
        if (olderPublishPending) {
            pending.addAll(wasHeld)
            return emptyList()
        }
        // Held entries come first, then the single pending publish: held [H1] with pending [remove
        // X, publish P] gives acks for H1 then P and leaves remove X pending.
        val released = wasHeld + pending.removeAt(latestPublishIndex)
        if (failedPushes.isNotEmpty()) {
            failedPushes.addAll(released)
            return emptyList()
        }
        return released.map { build(it.receivedAction, it.syncId) }
    }

    /**
     * An explicit status such as held overrides the rest; otherwise the status is ok without an
     * error and error with one.
     */
    private fun build(
        receivedAction: String,
        syncId: String?,
        error: String? = null,
        status: String? = null
    ): JSONObject {
        val json = JSONObject()
        json.put("action", ACTION)
        json.put("status", status ?: if (error == null) "ok" else "error")
        json.put("received_action", receivedAction)
        if (syncId != null) json.put("sync_id", syncId)
        if (error != null) json.put("error", error.take(MAX_ERROR_LENGTH))
        // Every ack carries the fixed sender value android.
        json.put("sender", "android")
        return json
    }
}
