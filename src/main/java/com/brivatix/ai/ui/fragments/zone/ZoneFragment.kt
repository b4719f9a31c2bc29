/*
 * Plays one zone of a signage campaign by walking a MediaPlaylist and showing each playable item
 * in a child fragment, or by laying out a nested campaign's zones as further ZoneFragments.
 * handleZone starts the loop from the zone passed in the arguments, playNextMedia picks the next
 * item, and setDuration starts a coroutine timer that re-enters playNextMedia when the item's time
 * is up. Hosted media fragments call back through IPlaylistController to report errors or to end
 * an item early. Alongside playback, pendingAdPlay and pendingContentTracker hold the in-flight
 * proof-of-play record, which is settled as completed, partial or failed on item change, stop or
 * teardown. All of this state is touched on the main thread; the timers wait on Dispatchers.IO and
 * switch back to Main before acting.
 */
package com.brivatix.ai.ui.fragments.zone

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.brivatix.ai.FragmentFactory
import com.brivatix.ai.R
import com.brivatix.ai.adslot.playback.AdSlotPlayDecision
import com.brivatix.ai.adslot.playback.AdSlotPlaybackCoordinator
import com.brivatix.ai.adslot.playback.ResolvedAdPlay
import com.brivatix.ai.adslot.pop.ProofOfPlayRepository
import com.brivatix.ai.data.nowplaying.NowPlayingReporter
import com.brivatix.ai.data.pop.ContentPlayTracker
import com.brivatix.ai.data.pop.ContentProofOfPlayPublisher
import com.brivatix.ai.data.restriction.RestrictionEngine
import com.brivatix.ai.domain.model.campaign.CampaignZone
import com.brivatix.ai.domain.model.campaign.Resolution
import com.brivatix.ai.domain.model.common.MediaItem
import com.brivatix.ai.playlist.IPlaylistController
import com.brivatix.ai.playlist.MediaPlaylist
import com.brivatix.ai.playlist.PausedItems
import com.brivatix.ai.playlist.ZoneCanvas
import com.brivatix.ai.playlist.ZoneManager
import com.brivatix.ai.ui.fragments.BaseFragment
import com.brivatix.ai.utils.LogLevel
import com.brivatix.ai.utils.LogQueueManager

import dagger.hilt.android.AndroidEntryPoint

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements IPlaylistController so the media fragments it adds can hand control back to the zone;
 * Hilt fills the injected fields when the fragment attaches, before onViewCreated starts playback.
 */
@AndroidEntryPoint(Fragment::class)
class ZoneFragment : Hilt_ZoneFragment(), IPlaylistController {

    /**
     * Decides per item whether it is an ad slot and whether that ad may play right now (see the
     * AdSlotPlayDecision branches in playNextMedia).
     */
    @Inject lateinit var adSlotCoordinator: AdSlotPlaybackCoordinator
    @Inject lateinit var restrictionEngine: RestrictionEngine

    /**
     * Content plays are published here; ad plays go to proofOfPlayRepository instead, so each
     * in-flight play is reported through exactly one of the two.
     */
    @Inject lateinit var contentProofOfPlayPublisher: ContentProofOfPlayPublisher


    @Inject lateinit var proofOfPlayRepository: ProofOfPlayRepository
    @Inject lateinit var nowPlayingReporter: NowPlayingReporter

    /**
     * Used only for the once-per-item-and-type warning about media with no renderer.
     */
    @Inject lateinit var logManager: LogQueueManager

    /**
     * Ad currently on screen; set when the coordinator allows it and cleared once it is recorded
     * as completed, partial or failed, or dropped by clearZone. While it is set,
     * pendingContentTracker is null.
     */
    private var pendingAdPlay: ResolvedAdPlay? = null

    /** in-flight content play; finalized on item change, campaign stop or teardown */
    private var pendingContentTracker: ContentPlayTracker? = null

    /** periodic proof-of-play reports for a single item that stays on screen */
    private var contentPopHeartbeatJob: Job? = null

    /** advances to the next item when the current one's time is up; cancelled to restart */
    private var durationJob: Job? = null

    /** playlist of the zone's media items */
    private lateinit var mMediaPlaylist: MediaPlaylist

    /** the zone this fragment plays */
    private lateinit var mParentCampaign: CampaignZone

    /** container the media fragments and nested zones are added to */
    private lateinit var mainFrameLayout: FrameLayout

    /** nested zones of the campaign currently on screen */
    private val nestedContainers = mutableListOf<View>()

    /** Is there at least one media item in the zone which will be showing */
    private var zoneHasPlaying = true

    /** Number of media items in the zone which will be showing */
    private var playingCount = 0

    /** the campaign canvas resolution, passed on to nested zones */
    private var mCampaignResolution: Resolution = Resolution(1280, 720)

    /** Asks the host to stop the current campaign. */
    private fun requestCampaignStop() {
        // Without a context no broadcast can be sent, so a detached fragment does nothing; the
        // host is expected to register for this local action.
        val ctx = context ?: return
        LocalBroadcastManager.getInstance(ctx)
            .sendBroadcast(Intent("com.brivatix.WEBAPP_STOP_CAMPAIGN"))
    }

    /** layout (campaign) id this zone renders */
    private var layoutCampaignId: String? = null

    /** only the main zone reports what is playing */
    private var isMainZone = false

    /** a new stop request cancels the pending one */
    private var stopRequestJob: Job? = null

    /** set by onStop so onResume picks the next item again */
    private var playbackStopped = false

    /**
     * Any value other than "scheduled" keeps the campaign id out of content trackers; the value is
     * handed unchanged to nested zones.
     */
    private var playbackReason: String = "scheduled"

    /** id of the campaign item whose nested zones are on screen */
    private var shownCampaignItemId: String? = null

    /**
     * Staggered loader of nested zone fragments; cancelling it stops a half-loaded set from adding
     * more fragments.
     */
    private var nestedLoadJob: Job? = null

    /** bumped whenever nested zones are cleared, so stale layout callbacks do nothing */
    private var nestedGeneration = 0

    /**
     * Removes the nested zones' fragments and container views and invalidates any pending layout
     * or loading work for them.
     */
    private fun clearNestedZones() {
        // Bumped first so a layout listener already registered by handleNestedZones sees a
        // different generation and does nothing.
        nestedGeneration++
        nestedLoadJob?.cancel()
        nestedLoadJob = null
        shownCampaignItemId = null
        // The generation, job and shown-item resets above happen even when nothing is on screen.
        if (nestedContainers.isEmpty()) return
        // Copied before clearing so the posted fallback below still knows which views to remove.
        val boxes = nestedContainers.toList()
        nestedContainers.clear()
        val ids = boxes.map { it.id }.toSet()
        val fm = childFragmentManager
        try {
            // Flushes commits from loadNestedZoneFragment so fragments not yet attached show up in
            // fm.fragments and are removed too.
            fm.executePendingTransactions()
            // Nested zone fragments are found by the id of the container view they were replaced
            // into.
            val stale = fm.fragments.filter { it.id in ids }
            if (stale.isNotEmpty()) {
                val transaction = fm.beginTransaction()
                stale.forEach { transaction.remove(it) }
                // Runs synchronously so the container views can be detached right after; it throws
                // IllegalStateException when the manager is already executing transactions.
                transaction.commitNowAllowingStateLoss()
            }
            boxes.forEach { mainFrameLayout.removeView(it) }
        } catch (e: IllegalStateException) {
            // a transaction is running: remove the nested zones after it
            Log.w(TAG, "nested zones removed after the current transaction: ${e.message}")
            // Retries on the next main-loop pass, after the running transaction has finished.
            mainFrameLayout.post {
                // If the view has been destroyed in the meantime, there is nothing left to remove.
                if (view != null) {
                    val stale = fm.fragments.filter { it.id in ids }
                    if (stale.isNotEmpty()) {
                        val transaction = fm.beginTransaction()
                        stale.forEach { transaction.remove(it) }
                        transaction.commitNowAllowingStateLoss()
                    }
                    boxes.forEach { mainFrameLayout.removeView(it) }
                }
            }
        }
    }

    /**
     * Empties the zone before a different item: removes the media fragment and nested zones, stops
     * the heartbeat and reports the content play.
     */
    private fun clearZone() {
        removeAllFragments(childFragmentManager)
        clearNestedZones()
        contentPopHeartbeatJob?.cancel()
        finalizeContentPlay()
        // The ad is dropped without a record; callers that want one settle it first, as
        // setDuration and stopCurrentItem do.
        pendingAdPlay = null
    }

    /**
     * Registering this fragment as controller lets the media fragment call nextMedia and
     * stopCurrentItem; replace swaps out whatever media fragment the main frame held.
     */
    private fun displayFragment(fragment: BaseFragment) {
        fragment.addPlaylistController(this)
        val fm = childFragmentManager
        val transaction = fm.beginTransaction()
        transaction.replace(R.id.mainFrameLayout, fragment)
        transaction.commit()
    }

    /**
     * Teardown path: the pending ad counts as completed when 90% of its time was shown,
     * as partial when it was shown for at least a second, else not at all.
     */
    private fun finalizeAdPlayOnExit() {
        // Example: durationSeconds 15 gives requiredMs 13500; 14000ms shown is completed, 5000ms
        // is partial, 800ms is not recorded.
        val play = pendingAdPlay ?: return
        pendingAdPlay = null
        val shownMs = System.currentTimeMillis() - play.startedAtMs
        // A zero or negative duration is raised to one second, so the threshold is then 900ms.
        val requiredMs = (play.durationSeconds.coerceAtLeast(1) * 1000L) * 9 / 10
        when {
            shownMs >= requiredMs ->
                proofOfPlayRepository.recordCompletedPlay(play)
            shownMs >= MIN_AD_SHOWN_MS ->
                proofOfPlayRepository.recordPartialPlay(play, shownMs)
            else ->
                Log.d(TAG, "ad ${play.slot.slot_timeline_id} left after ${shownMs}ms — not a play")
        }
    }

    /**
     * Only the fragment in the mainFrameLayout slot is removed; nested zone fragments sit in their
     * own container ids. The transaction is committed even when it is empty.
     */
    private fun removeAllFragments(manager: FragmentManager) {
        val current = manager.findFragmentById(R.id.mainFrameLayout)
        val transaction = manager.beginTransaction()
        if (current != null) {
            transaction.remove(current)
        }
        transaction.commitAllowingStateLoss()
    }

    /**
     * Only the main zone reports. currentIndex is read after getNextMedia has moved the playlist,
     * and a null duration means the item stays on screen with no timer.
     */
    private fun reportNowPlaying(item: MediaItem, durationSeconds: Int?) {
        if (!isMainZone) return
        nowPlayingReporter.itemShown(
            layoutCampaignId,
            mMediaPlaylist.currentIndex(),
            item,
            durationSeconds
        )
    }

    /**
     * A zone with no items returns here and stays blank; otherwise the paused counts are computed
     * once for the whole loop.
     */
    private fun handleZone(parentCampaign: CampaignZone) {
        if (parentCampaign.mediaItems.isEmpty()) {
            Log.w(TAG, "empty media items")
            return
        }
        this.mParentCampaign = parentCampaign
        this.mMediaPlaylist.initMediaPlaylist(parentCampaign.mediaItems)
        // Passed to PausedItems.skip on every pick in playNextMedia.
        this.zoneHasPlaying = PausedItems.anyPlaying(parentCampaign.mediaItems)
        // A count of 1 makes playNextMedia keep its single item on screen with no timer.
        this.playingCount = PausedItems.playingCount(parentCampaign.mediaItems)
        Log.d(TAG, "zoneFragment handle zone ${mMediaPlaylist.getMediaItemSize()}")
        playNextMedia(parentCampaign)
    }

    /**
     * Lays out the nested zones now if the container has its final size, otherwise after its next
     * layout pass.
     */
    private fun handleNestedZones(nestedZones: List<CampaignZone>, parentCampaign: CampaignZone, nestedCanvas: Resolution? = null) {
        if (nestedZones.isEmpty()) {
            Log.w(TAG, "nested zones empty found !!")
            return
        }
        // Captured so a later clearNestedZones can cancel this request through the generation
        // check.
        val generation = nestedGeneration

        // Wait for the container to be laid out before computing zone frames
        if (!mainFrameLayout.isLaidOut || mainFrameLayout.isLayoutRequested) {
            // A one-shot listener: it removes itself on the first call, so at most one layout runs
            // per request.
            mainFrameLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or2: Int, ob: Int) {
                    v.removeOnLayoutChangeListener(this)
                    // Skips the layout if the fragment left the screen or the nested zones were
                    // cleared while waiting.
                    if (!isAdded || activity == null || generation != nestedGeneration) return
                    layoutNestedZones(nestedZones, parentCampaign, nestedCanvas)
                }
            })
            return
        }

        // The same guard is applied on the immediate path.
        if (!isAdded || activity == null || generation != nestedGeneration) return

        layoutNestedZones(nestedZones, parentCampaign, nestedCanvas)
    }

    /**
     * This method returns whether time-based restrictions allow media to play at the current time.
     */
    private fun isMediaScheduled(item: MediaItem): Boolean {
        // An item with no schedule is always playable; otherwise always_play and the restrictions
        // are evaluated by RestrictionEngine.
        val schedule = item.schedule ?: return true
        return restrictionEngine.isMediaScheduled(schedule.always_play, schedule.restrictions)
    }

    /**
     * Checks available memory before loading a new video decoder;
     * less than 200MB available counts as low.
     */
    private fun isMemoryLow(): Boolean {
        // Without a context memory cannot be checked, so it counts as low and the video zone is
        // skipped.
        val ctx = context ?: return true
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        // availMem is in bytes and becomes whole megabytes; for example, 180MB available counts as
        // low.
        val availableMB = memInfo.availMem / (1024 * 1024)
        val low = availableMB < 200
        if (low) Log.w(TAG, "Memory low: ${availableMB}MB available (threshold: 200MB)")
        return low
    }

    /**
     * A missing, zero or negative duration falls back to DEFAULT_ITEM_SECONDS, which is 10.
     */
    private fun itemSeconds(item: MediaItem): Int =
        item.settings?.duration?.takeIf { it > 0 } ?: DEFAULT_ITEM_SECONDS

    /** positions each nested zone in the container and loads them on a coroutine,
     *  with a 2s gap whenever a video zone is involved so decoders are not
     *  allocated at the same time. */
    private fun layoutNestedZones(list: List<CampaignZone>, zone: CampaignZone, nestedCanvas: Resolution?) {
        // the canvas the nested zones are laid out on
        val canvas = ZoneCanvas.resolve(nestedCanvas, null, list)
        // Container views are scaled from this canvas size to the container size by ZoneManager.
        val naturalW = canvas.width
        val naturalH = canvas.height
        val containerW = mainFrameLayout.width
        val containerH = mainFrameLayout.height
        // With no size nothing is added, although the caller still marks the campaign item as
        // shown.
        if (containerW <= 0 || containerH <= 0) {
            Log.e(TAG, "nested zones of zone ${zone.id} have no container size (${containerW}x${containerH}) — nothing can be positioned")
            return
        }
        Log.i(TAG, "handleNestedZones: zone ${zone.id}, ${list.size} zones, nested canvas=${naturalW}x${naturalH}, container=${containerW}x${containerH}")

        // zones without video come first
        val ordered = list.sortedWith(compareBy { if (it.needsVideoDecoder()) 1 else 0 })

        // add a container for each nested zone
        val loadQueue = ordered.map { nested ->
            val containerView = ZoneManager.nestedFrameLayout(
                nested, requireContext(), containerW, containerH, naturalW, naturalH
            )
            // Views are added synchronously here; only the fragments are loaded later by the
            // coroutine.
            mainFrameLayout.addView(containerView)
            // Tracked so clearNestedZones can remove these views and their fragments.
            nestedContainers.add(containerView)

            // re-place the zone whenever the container size changes
            ZoneManager.followContainerSize(containerView, mainFrameLayout) { width, height ->
                ZoneManager.placeNestedZone(containerView, nested, width, height, naturalW, naturalH)
            }

            // Each container's generated view id becomes the fragment container id in
            // loadNestedZoneFragment.
            Pair(nested, containerView.id)
        }

        // load fragments one by one; a video zone waits 2s after the previous
        // zone, and the zone after a video zone waits 2s too.
        nestedLoadJob?.cancel()
        // Tied to the view lifecycle, so the loader stops when the view is destroyed.
        nestedLoadJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            var previousNeedsVideo = false
            for ((index, pair) in loadQueue.withIndex()) {
                val (nested, containerId) = pair
                if (!isAdded || activity == null) {
                    Log.w(TAG, "Fragment detached during staggered load — aborting")
                    return@launch
                }
                val needsVideo = nested.needsVideoDecoder()
                // Example: image, image, video, video loads image 1 and image 2 at once, video 1
                // after 2s, then video 2 after another 2s.
                if (index > 0 && (needsVideo || previousNeedsVideo)) {
                    delay(VIDEO_ZONE_STAGGER_MS)
                }
                previousNeedsVideo = needsVideo

                if (!isAdded || activity == null) return@launch

                // A skipped zone leaves its container empty; previousNeedsVideo is already set, so
                // the next zone still waits.
                if (needsVideo && isMemoryLow()) {
                    Log.w(TAG, "SKIPPING video zone ${nested.id} — memory too low for MediaCodec allocation")
                    continue
                }
                loadNestedZoneFragment(nested, containerId)
                val type = nested.mediaItems.firstOrNull()?.mediaType ?: "empty"
                Log.d(TAG, "Loaded nested zone ${nested.id} (${index + 1}/${loadQueue.size}) type=$type")
            }
            Log.i(TAG, "All ${loadQueue.size} nested zones loaded")
        }
    }

    /**
     * Returns false when FragmentFactory has no fragment for the media type, letting playNextMedia
     * try the next item.
     */
    private fun loadFragment(item: MediaItem): Boolean {
        val fragment = FragmentFactory.create(item)
        if (fragment == null) {
            // No renderer for this media type: skip to the next item and
            // report it once per item and type as a warning.
            Log.w(TAG, "no renderer for '${item.mediaType}' in zone ${mParentCampaign.id} — skipping ${item.mediaUrl}")
            // The set lives in the companion object, so the warning is logged once per item and
            // type across all zones for the life of the process.
            if (reportedNoRenderer.add("${item.id}|${item.mediaType}")) {
                logManager.addLog(
                    "player_logs",
                    "Skipped an item this player cannot show (type ${item.mediaType?.takeIf { it.isNotBlank() } ?: "unknown"}): " +
                        "the next item plays instead.",
                    LogLevel.WARNING,
                    ""
                )
            }
            return false
        }
        displayFragment(fragment)
        Log.d(TAG, "media path ${item.mediaUrl}")
        return true
    }

    /**
     * The child is created without isMainZone, so nested zones never report what is playing.
     */
    private fun loadNestedZoneFragment(zone: CampaignZone, containerId: Int) {
        // Nested zones keep this zone's playback reason.
        val fragment = newInstance(
            campaignZone = zone,
            campaignId = layoutCampaignId.orEmpty(),
            campaignResolution = mCampaignResolution,
            playbackReason = playbackReason
        )
        // Asynchronous commit; clearNestedZones flushes it with executePendingTransactions before
        // looking for stale fragments.
        childFragmentManager.beginTransaction()
            .replace(containerId, fragment)
            .commitAllowingStateLoss()
    }

    /**
     * Whether any media item of the zone has a video media type.
     */
    private fun CampaignZone.needsVideoDecoder(): Boolean =
        mediaItems.any { it.mediaType?.contains("video") == true }

    /**
     * The campaign id is kept only for scheduled plays with a non-blank layout id; for example,
     * reason "scheduled" with id "" gives null.
     */
    private fun newContentTracker(item: MediaItem, zone: CampaignZone): ContentPlayTracker {
        val scheduled = playbackReason == "scheduled"
        return ContentPlayTracker(
            mediaItem = item,
            playbackReason = playbackReason,
            campaignId = layoutCampaignId.takeIf { scheduled && !it.isNullOrBlank() },
            zoneId = zone.id,
            zoneName = "Zone ${zone.id}",
        )
    }

    /**
     * Plays the next playable item of the playlist and sets how long it stays on screen.
     * @param zone : the campaign zone to which this media belongs
     */
    private fun playNextMedia(zone: CampaignZone) {
        // Picks the next playable item and either keeps it on screen or arms the timer for it; if
        // none can play, it schedules a retry.
        Log.d(TAG, "playNextMedia function ${zone.id}")
        // A new pick supersedes any delayed stop requested by the web app.
        stopRequestJob?.cancel()
        stopRequestJob = null

        val size = mMediaPlaylist.getMediaItemSize()
        // An empty playlist leaves the zone without a timer or retry.
        if (size == 0) {
            Log.w(TAG, "empty playlist, nothing to play")
            return
        }
        /** This countPlaying variable is using in reportNowPlaying */
        val countPlaying = playingCount

        /* a frequency-capped ad frees up sooner, so the zone retries sooner */
        var frequencyWait = false

        // skip paused/out-of-schedule items rather than immediately giving up on the zone
        for (i in 0 until size) {
            // At most size attempts are made, so each pass tries the playlist's items once before
            // falling through to the retry.
            val item = mMediaPlaylist.getNextMedia()
            val isNestedCampaign = item.mediaType == "nested_campaign" || item.mediaType == "campaign"
            // Paused items are passed over; zoneHasPlaying is handed to PausedItems.skip along
            // with the item.
            if (PausedItems.skip(item, zoneHasPlaying)) {
                Log.i(TAG, "media ${item.id} in zone ${zone.id} is paused — trying next item")
                continue
            }
            if (!isMediaScheduled(item)) {
                Log.i(TAG, "media ${item.id} in zone ${zone.id} is outside its schedule — trying next item")
                continue
            }

            // the nested campaign already on screen keeps playing
            if (isNestedCampaign && item.id == shownCampaignItemId && nestedContainers.isNotEmpty()) {
                val durationSeconds = itemSeconds(item)
                reportNowPlaying(item, if (countPlaying > 1) durationSeconds else null)
                // With one playing item the duration is Int.MAX_VALUE, which makes setDuration
                // cancel the timer without starting a new one.
                setDuration(if (countPlaying > 1) itemSeconds(item) else Int.MAX_VALUE, zone)
                return
            }

            // Clearing here also settles the previous content play, so the tracker created below
            // starts fresh.
            clearZone()
            if (isNestedCampaign) {
                // A null zones list counts as empty.
                val nestedZones = item.zones ?: emptyList()
                if (nestedZones.isNotEmpty()) {
                    handleNestedZones(nestedZones, zone, item.canvas)
                    // Set even when handleNestedZones defers the layout, so the next pick of the
                    // same item takes the keep-on-screen path above once containers exist.
                    shownCampaignItemId = item.id
                    val durationSeconds = itemSeconds(item)
                    reportNowPlaying(item, if (countPlaying > 1) durationSeconds else null)
                    setDuration(if (countPlaying > 1) itemSeconds(item) else Int.MAX_VALUE, zone)
                    return
                }
                Log.w(TAG, "campaign item ${item.id} in zone ${zone.id} has no zones — trying next item")
                continue
            }

            // Decides between playing as an ad, skipping the ad, or treating the item as ordinary
            // content.
            when (val decision = adSlotCoordinator.prepare(
                item,
                zone.id,
                layoutCampaignId,
                "Zone ${zone.id}",
            )) {
                is AdSlotPlayDecision.Skipped -> {
                    Log.w(TAG, "ad slot skipped (${item.id}) in zone ${zone.id}: ${decision.reason} — trying next item")
                    // Remembered so that, if nothing plays this pass, the retry uses
                    // FREQUENCY_RETRY_MS (5s) instead of 30s.
                    if (decision.reason == "frequency_wait") frequencyWait = true
                }
                is AdSlotPlayDecision.Allowed -> {
                    val play = decision.play
                    pendingAdPlay = play
                    // An ad carries no content tracker; its play is recorded through
                    // proofOfPlayRepository.
                    pendingContentTracker = null
                    if (loadFragment(play.resolvedMedia)) {
                        reportNowPlaying(
                            play.resolvedMedia,
                            if (countPlaying > 1) play.durationSeconds else null
                        )
                        // Ads are always timed, at least one second, even when they are the only
                        // playing item.
                        setDuration(play.durationSeconds.coerceAtLeast(1), zone)
                        return
                    }
                    // The ad could not be shown, so it is recorded as failed and the loop tries
                    // the next item.
                    proofOfPlayRepository.recordFailedPlay(play, "no_renderer")
                    pendingAdPlay = null
                }
                is AdSlotPlayDecision.NotAdSlot -> {
                    /* content, tracked with its own play record */
                    pendingContentTracker = newContentTracker(item, zone)
                    if (loadFragment(item)) {
                        val durationSeconds = itemSeconds(item)
                        reportNowPlaying(item, if (countPlaying > 1) durationSeconds else null)
                        // A single playing item gets no timer; the heartbeat reports its play
                        // every two minutes instead.
                        when (countPlaying) {
                            1 -> {
                                setDuration(Integer.MAX_VALUE, zone)
                                startContentPopHeartbeat()
                                return
                            }
                            else -> {
                                setDuration(itemSeconds(item), zone)
                                return
                            }
                        }
                    }
                    // A load failure produces no content record.
                    pendingContentTracker = null
                }
            }
        }

        // Every item was skipped this round (paused, out of schedule,
        // frequency-capped, or no renderer): clear the zone and retry on a timer.
        Log.w(TAG, "all media skipped or unavailable in zone ${zone.id} — retrying later")
        // Every item was skipped, so the zone is left empty until the retry timer fires.
        clearZone()
        durationJob?.cancel()
        val retryMs = if (frequencyWait) FREQUENCY_RETRY_MS else EMPTY_ZONE_RETRY_MS
        // The delay runs off the main thread; playNextMedia is always re-entered on Main.
        durationJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            delay(retryMs)
            withContext(Dispatchers.Main) { playNextMedia(zone) }
        }
    }

    /**
     * set the seconds of the media to display
     *
     * */
    private fun setDuration(seconds: Int, zone: CampaignZone) {
        // The earlier timer is cancelled in every case, so Int.MAX_VALUE still stops a running
        // countdown.
        durationJob?.cancel()
        if (seconds == Integer.MAX_VALUE)
            return
        durationJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // Seconds become Long milliseconds; for example, 15 becomes 15000.
            delay(seconds * 1000L)
            Log.d(TAG, "display next frame !!!!")
            /** given the task back to the main thread */
            withContext(Dispatchers.Main) {
                // Reaching the end of the time records the ad as completed and settles the content
                // play before the next pick.
                pendingAdPlay?.let(proofOfPlayRepository::recordCompletedPlay)
                pendingAdPlay = null
                finalizeContentPlay()
                playNextMedia(zone)
            }
        }
    }

    /** Reports the in-flight content play as completed or partial and clears it. */
    internal fun finalizeContentPlay() {
        pendingContentTracker?.let {
            if (it.partial) {
                contentProofOfPlayPublisher.reportPartialPlay(it)
            } else {
                contentProofOfPlayPublisher.reportCompletedPlay(it)
            }
            Log.d(TAG, "record media proof-of-play ${it.mediaItem.item_id}")
        }
        pendingContentTracker = null
    }

    /**
     * While a single item stays on screen, reports its play every
     * CONTENT_POP_HEARTBEAT_MS and starts a new tracker for it.
     */
    private fun startContentPopHeartbeat() {
        contentPopHeartbeatJob?.cancel()
        // Runs until cancelled by clearZone, nextMedia, onStop, stopCurrentItem or the view
        // lifecycle.
        contentPopHeartbeatJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            while (true) {
                delay(CONTENT_POP_HEARTBEAT_MS)
                withContext(Dispatchers.Main) {
                    // This returns only from withContext; the loop keeps waiting, and it reports
                    // nothing while no tracker is set.
                    val tracker = pendingContentTracker ?: return@withContext
                    finalizeContentPlay()
                    // A fresh tracker with the same item and identity fields is created so the
                    // next report covers the next interval.
                    pendingContentTracker = ContentPlayTracker(
                        mediaItem = tracker.mediaItem,
                        playbackReason = tracker.playbackReason,
                        campaignId = tracker.campaignId,
                        zoneId = tracker.zoneId,
                        zoneName = tracker.zoneName,
                    )
                }
            }
        }
    }

    /**
     * Called by a media fragment when an error or exception occurs; the current play is recorded as
     * failed and the next item follows.
     */
    override fun nextMedia() {
        Log.d(TAG, "use this method when any error or exception occurs in the fragment")
        pendingAdPlay?.let {
            proofOfPlayRepository.recordFailedPlay(it, "playback_interrupted")
            pendingAdPlay = null
        }
        contentPopHeartbeatJob?.cancel()
        pendingContentTracker?.let {
            contentProofOfPlayPublisher.reportFailedPlay(it)
            pendingContentTracker = null
        }
        if (view != null && ::mParentCampaign.isInitialized) playNextMedia(mParentCampaign)
    }

    /**
     * Inflates the zone layout and creates the playlist.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // mainFrameLayout and mMediaPlaylist are initialised here, before onViewCreated uses them.
        val view = inflater.inflate(R.layout.fragment_zone, container, false)
        mainFrameLayout = view.findViewById(R.id.mainFrameLayout)
        mMediaPlaylist = MediaPlaylist()
        return view
    }

    /**
     * Cancels the running jobs and settles the pending plays.
     */
    override fun onDestroyView() {
        // Jobs are cancelled before the plays are settled, so no timer can record the same play
        // concurrently.
        durationJob?.cancel()
        durationJob = null
        contentPopHeartbeatJob?.cancel()
        contentPopHeartbeatJob = null
        stopRequestJob?.cancel()
        stopRequestJob = null
        nestedLoadJob = null

        // only the references are cleared here; no fragment transaction runs
        nestedContainers.clear()
        shownCampaignItemId = null

        // The ad is judged by time shown; the content play is reported as completed or partial.
        finalizeAdPlayOnExit()
        finalizeContentPlay()

        super.onDestroyView()
    }

    /**
     * Settles the pending ad, cancels the running jobs and removes the shown fragment.
     */
    override fun onStop() {
        // The pending ad is settled by elapsed time and the media fragment is removed;
        // pendingContentTracker stays set for the next pick or onDestroyView.
        super.onStop()
        finalizeAdPlayOnExit()
        durationJob?.cancel()
        contentPopHeartbeatJob?.cancel()
        stopRequestJob?.cancel()
        removeAllFragments(childFragmentManager)
        playbackStopped = true
    }

    /**
     * Resumes the playlist loop that onStop halted. It runs after the activity's own resume, so a
     * zone that the activity has taken off the screen by then stays stopped.
     */
    override fun onResume() {
        super.onResume()
        if (playbackStopped && ::mParentCampaign.isInitialized) view?.post {
            if (playbackStopped && view?.isAttachedToWindow == true) {
                playbackStopped = false
                playNextMedia(mParentCampaign)
            }
        }
    }

    /**
     * This method is checking any playlist exists to handle, if exist we start the loop.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments come from newInstance; missing values fall back to null, false and
        // "scheduled".
        layoutCampaignId = requireArguments().getString(ARG_CAMPAIGN_ID)
        isMainZone = requireArguments().getBoolean(ARG_MAIN_ZONE, false)
        playbackReason = requireArguments().getString(ARG_PLAYBACK_REASON) ?: "scheduled"
        // A missing or non-Resolution value falls back to 1280x720.
        mCampaignResolution = requireArguments().getSerializable(ARG_CAMPAIGN_RESOLUTION) as? Resolution
            ?: Resolution(1280, 720)
        (requireArguments().get(ARG_MESSAGE) as CampaignZone?)?.let {
            handleZone(it)
        }
    }

    /**
     * Marks the current content as partial and asks the host to stop; the tracker itself is
     * reported later by the teardown path.
     */
    override fun stopCurrentCampaign() {
        // the in-flight item counts as a partial play
        pendingContentTracker?.partial = true
        requestCampaignStop()
    }

    override fun stopCurrentItem(
        delayMs: Long,
        stopParentCampaign: Boolean,
        partialPlayback: Boolean
    ) {
        // Ignored before a zone was handled or once the view is gone.
        if (view == null || !::mParentCampaign.isInitialized) return
        val zone = mParentCampaign
        stopRequestJob?.cancel()
        // lifecycleScope runs on the main thread, so the state below is changed on Main.
        stopRequestJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(delayMs)
            Log.i(TAG, "web app ended its item in zone ${zone.id} (campaign=$stopParentCampaign, partial=$partialPlayback)")
            // Stopping the whole campaign leaves the timers to the host's teardown.
            if (stopParentCampaign) {
                if (partialPlayback) pendingContentTracker?.partial = true
                requestCampaignStop()
                return@launch
            }
            durationJob?.cancel()
            contentPopHeartbeatJob?.cancel()
            if (partialPlayback) pendingContentTracker?.partial = true
            // An item ended by the web app counts the ad as completed, regardless of how long it
            // was shown.
            pendingAdPlay?.let(proofOfPlayRepository::recordCompletedPlay)
            pendingAdPlay = null
            finalizeContentPlay()
            playNextMedia(zone)
        }
    }

    /**
     * Timing constants, argument keys, the factory and the process-wide no-renderer set.
     */
    companion object {

        const val TAG = "ZoneFragment"
        
        // how long a zone waits before re-checking its playlist after
        // every item was skipped
        private const val EMPTY_ZONE_RETRY_MS = 30_000L

        // retry interval when a frequency-capped ad was skipped
        private const val FREQUENCY_RETRY_MS = 5_000L

        // shortest ad display that still counts as a partial play
        private const val MIN_AD_SHOWN_MS = 1_000L
        // interval of proof-of-play reports for a single item on screen
        private const val CONTENT_POP_HEARTBEAT_MS = 120_000L
        /**
         * Seconds an item is shown when its settings give no positive duration.
         */
        private const val DEFAULT_ITEM_SECONDS = 10
        /**
         * Gap before a video zone, and before the zone that follows one, while nested zones load.
         */
        private const val VIDEO_ZONE_STAGGER_MS = 2_000L
        /** data keys */
        private const val ARG_MESSAGE = "message"
        /**
         * Bundle keys shared by newInstance and onViewCreated.
         */
        private const val ARG_CAMPAIGN_ID = "campaign_id"
        private const val ARG_MAIN_ZONE = "main_zone"
        private const val ARG_CAMPAIGN_RESOLUTION = "campaign_resolution"
        private const val ARG_PLAYBACK_REASON = "playback_reason"

        /**
         * Builds a zone fragment from its arguments; the resolution key is written only when a
         * resolution is given, and the zone reports what is playing only when isMainZone is true.
         */
        fun newInstance(
            campaignZone: CampaignZone,
            campaignId: String,
            campaignResolution: Resolution? = null,
            playbackReason: String = "scheduled",
            isMainZone: Boolean = false,
        ): ZoneFragment {
            val fragment = ZoneFragment()
            val args = Bundle()
            args.putSerializable(ARG_MESSAGE, campaignZone)
            args.putString(ARG_CAMPAIGN_ID, campaignId)
            if (campaignResolution != null) {
                args.putSerializable(ARG_CAMPAIGN_RESOLUTION, campaignResolution)
            }
            args.putString(ARG_PLAYBACK_REASON, playbackReason)
            args.putBoolean(ARG_MAIN_ZONE, isMainZone)
            fragment.arguments = args
            return fragment
        }

        /** "id|type" of items already reported as having no renderer */
        private val reportedNoRenderer: MutableSet<String> =
            Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    }
}
