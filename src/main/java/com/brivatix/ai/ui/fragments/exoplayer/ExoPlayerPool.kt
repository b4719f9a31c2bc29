/*
 * Hands out at most two ExoPlayer instances at a time and tracks them in activePlayers, with a
 * separate activeCount. acquire returns null at capacity. acquireAsync instead queues a callback,
 * which release serves by building a new player with the releasing owner's context. Every public
 * method is synchronized on the object, and createPlayer runs only from inside them, so the count
 * and the set always change under one lock. releaseAll drops every player and every queued
 * callback.
 */
package com.brivatix.ai.ui.fragments.exoplayer

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Manages a pool of at most [MAX_CONCURRENT_PLAYERS] ExoPlayer instances
 * at any given time.
 *
 * USAGE CONTRACT:
 *   - Callers obtain players through [acquire] or [acquireAsync].
 *   - Callers MUST call [release] when the player is no longer needed.
 *   - If [acquire] returns null, no player is available and the caller
 *     should wait or retry later.
 *
 * Also checks available memory and skips allocation if device RAM is
 * critically low (< 100MB available).
 */
@UnstableApi
object ExoPlayerPool {

    private const val TAG = "ExoPlayerPool"
    private const val MAX_CONCURRENT_PLAYERS = 2

    // Cap on video resolution for every player.
    private const val MAX_VIDEO_WIDTH = 1920
    private const val MAX_VIDEO_HEIGHT = 1080

    /**
     * Raised only in createPlayer and lowered only when release finds the player in activePlayers,
     * so it matches the set's size except inside releaseAll.
     */
    private var activeCount = 0
    private val activePlayers = mutableSetOf<ExoPlayer>()
    /**
     * Callbacks waiting for a free slot, served oldest first by release. releaseAll discards them
     * without calling them.
     */
    private val waitingCallbacks = ConcurrentLinkedQueue<(ExoPlayer) -> Unit>()

    @Synchronized
    fun getStats(): String {
        return "ExoPlayerPool: active=$activeCount/$MAX_CONCURRENT_PLAYERS, queued=${waitingCallbacks.size}"
    }

    @Synchronized
    fun acquire(context: Context): ExoPlayer? {
        if (activeCount >= MAX_CONCURRENT_PLAYERS) {
            Log.w(TAG, "At capacity ($activeCount/$MAX_CONCURRENT_PLAYERS) — cannot allocate new player")
            // Null also comes back below capacity when memory is critical or player creation
            // throws.
            return null
        }
        return createPlayer(context)
    }

    /**
     * When a slot is free, the callback runs at once on the calling thread, with the lock held,
     * and the result is true. False means either the request was queued or creation failed. In the
     * second case the callback is not queued and never runs.
     */
    @Synchronized
    fun acquireAsync(context: Context, onPlayerReady: (ExoPlayer) -> Unit): Boolean {
        if (activeCount >= MAX_CONCURRENT_PLAYERS) {
            Log.i(TAG, "At capacity ($activeCount/$MAX_CONCURRENT_PLAYERS) — queuing request (${waitingCallbacks.size + 1} in queue)")
            waitingCallbacks.add(onPlayerReady)
            return false
        }
        val player = createPlayer(context)
        if (player != null) {
            onPlayerReady(player)
            return true
        }
        return false
    }

    /**
     * Returns true when available memory is below a fixed 100MB threshold,
     * in which case no new player is created.
     */
    private fun isMemoryCritical(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        // Integer division truncates, so 99.9 MB available reads as 99 and counts as critical.
        val availMB = memoryInfo.availMem / (1024 * 1024)

        // Only block if below hardcoded 100MB.
        val isLow = availMB < 100

        if (isLow) {
            Log.w(TAG, "Memory CRITICAL: ${availMB}MB available (threshold: 100MB)")
        }

        return isLow
    }

    /**
     * Check if available memory is low enough that software decoding
     * is preferable.
     *
     * Threshold: < 250MB available.
     */
    private fun isMemoryTight(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        val availMB = memoryInfo.availMem / (1024 * 1024)
        // Example: with 180 MB available, memory is tight but not critical, so a player is still
        // built, with extension renderers preferred.
        val isTight = availMB < 250
        if (isTight) {
            Log.i(TAG, "Memory tight: ${availMB}MB available — preferring software decoders")
        }
        return isTight
    }

    /**
     * Release a player back to the pool.
     * @param ownerContext Optional context of the owner being destroyed.
     *   When non-null, triggers queue processing — if another owner is
     *   waiting, a new player is created with this owner's context and
     *   delivered via its callback. When null, the queue is not served.
     */
    @Synchronized
    fun release(player: ExoPlayer, ownerContext: Context? = null) {
        // An untracked player, including one already released, falls to the else branch and is
        // left alone, so releasing twice never lowers activeCount twice.
        if (activePlayers.remove(player)) {
            try {
                // Remove any listener before release to avoid callback after release
                (player as? Player.Listener)?.let { player.removeListener(it) }
            } catch (_: Exception) { }
            try {
                player.clearVideoSurface()
                player.release()
            } catch (e: Exception) {
                Log.e(TAG, "Error releasing player: ${e.message}")
            }
            // The slot is freed before the queue is served, so the new player created below is
            // counted against the limit.
            activeCount--
            Log.d(TAG, "Player released. Active: $activeCount/$MAX_CONCURRENT_PLAYERS, queued: ${waitingCallbacks.size}")

            // Process queue using the owner's context that's being destroyed
            if (ownerContext != null && waitingCallbacks.isNotEmpty()) {
                val waiting = waitingCallbacks.poll()
                if (waiting != null) {
                    // If creation fails here, the polled callback has already left the queue and
                    // is never called.
                    val newPlayer = createPlayer(ownerContext)
                    if (newPlayer != null) {
                        Log.i(TAG, "Serving queued request. Active: $activeCount/$MAX_CONCURRENT_PLAYERS")
                        // Runs while the pool lock is held. The lock is reentrant, so the callback
                        // may call back into the pool on this thread.
                        waiting(newPlayer)
                    }
                }
            }
        } else {
            Log.w(TAG, "Attempted to release a player not tracked by the pool")
        }
    }

    @Synchronized
    fun releaseAll() {
        activePlayers.forEach { player ->
            try {
                player.clearVideoSurface()
                player.release()
            } catch (e: Exception) {
                Log.e(TAG, "Error force-releasing player: ${e.message}")
            }
        }
        activePlayers.clear()
        // Set straight to zero, since every tracked player has just been released.
        activeCount = 0
        waitingCallbacks.clear()
        Log.d(TAG, "All players released and queue cleared")
    }

    /**
     * Returns null when memory is critical or when any setup step throws, and the counters change
     * only after a player is built. SafeVideoMode supplies decoder fallback and the optional
     * software-first selector. The extension renderer mode is then chosen for each player from the
     * memory available at that moment.
     */
    private fun createPlayer(context: Context): ExoPlayer? {
        return try {
            // Check memory before allocating native decoders
            if (isMemoryCritical(context)) {
                Log.w(TAG, "Memory critically low — skipping ExoPlayer allocation")
                return null
            }

            // Prefer extension (software) renderers when memory is tight.
            val renderersFactory = SafeVideoMode.apply(DefaultRenderersFactory(context))
                .setExtensionRendererMode(
                    if (isMemoryTight(context))
                        DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                    else
                        DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
                )

            // Cap video resolution to 1920x1080.
            val player = ExoPlayer.Builder(context)
                .setRenderersFactory(renderersFactory)
                .build()
                .also {
                    // Replaces trackSelectionParameters with a copy whose maximum video size is
                    // 1920x1080, so track selection favours video tracks within that size.
                    it.trackSelectionParameters = it.trackSelectionParameters
                        .buildUpon()
                        .setMaxVideoSize(MAX_VIDEO_WIDTH, MAX_VIDEO_HEIGHT)
                        .build()
                }

            Log.d(TAG, "Video resolution capped to ${MAX_VIDEO_WIDTH}x${MAX_VIDEO_HEIGHT}")
            activeCount++
            activePlayers.add(player)
            Log.d(TAG, "Player created. Active: $activeCount/$MAX_CONCURRENT_PLAYERS")
            player
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create ExoPlayer: ${e.message}", e)
            null
        }
    }
}
