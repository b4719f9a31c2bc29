/*
 * Runs the signage player screen. It reads the cached device details and playlist from shared
 * preferences, applies the settings, and publishes one UIManager state at a time through a
 * LiveData that the view observes. Normal rotation walks the campaign list, picks the next
 * scheduled campaign and arms a duration coroutine whose expiry calls displayNextCampaign again.
 * On-demand plays and interactivities take the screen ahead of rotation through their own ids,
 * queues and end jobs, and every path checks working hours and kiosk coverage first. Local
 * broadcasts, the working-hours runtime, the scheduler's validity listener and a memory watch all
 * lead back into startSignage or displayNextCampaign; startSession must run first, and onCleared
 * undoes its registrations.
 */
package com.brivatix.ai.ui.player

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson
import com.brivatix.ai.data.PlayerSettings
import com.brivatix.ai.data.diagnostics.CodecMemoryGuard
import com.brivatix.ai.data.downloader.DownloadFailureLine
import com.brivatix.ai.data.downloader.DownloadManagerHelper
import com.brivatix.ai.data.interactivity.InteractivityCampaignMapper
import com.brivatix.ai.data.interactivity.InteractivityScheduler
import com.brivatix.ai.data.interactivity.InteractivityStore
import com.brivatix.ai.data.interactivity.LocalApiServer
import com.brivatix.ai.interactivity.InteractivityHandler
import com.brivatix.ai.data.kiosk.KioskCoverage
import com.brivatix.ai.data.mqtt.MqttMessageManager
import com.brivatix.ai.data.nowplaying.PlaybackAnnouncer
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.data.restriction.CampaignScheduler
import com.brivatix.ai.data.restriction.LocationRulePosition
import com.brivatix.ai.data.restriction.RestrictionEngine
import com.brivatix.ai.data.service.MqttClientService
import com.brivatix.ai.data.settings.AppUpdater
import com.brivatix.ai.data.settings.ConfigurationReport
import com.brivatix.ai.data.settings.DisplayPower
import com.brivatix.ai.data.settings.OffHoursMedia
import com.brivatix.ai.data.settings.PlayerConfig
import com.brivatix.ai.data.settings.PlayerConfigRuntime
import com.brivatix.ai.data.settings.WorkingHours
import com.brivatix.ai.data.state.ContentSyncAck
import com.brivatix.ai.data.state.PlaylistOwner
import com.brivatix.ai.domain.PlayerModel
import com.brivatix.ai.domain.Setting
import com.brivatix.ai.domain.model.campaign.Campaign
import com.brivatix.ai.domain.model.interactivity.Interactivity
import com.brivatix.ai.domain.model.interactivity.Trigger
import com.brivatix.ai.networks.NetworkReceiver
import com.brivatix.ai.playlist.CampaignCycler
import com.brivatix.ai.ui.fragments.download.DownloadHelper
import com.brivatix.ai.utils.LogLevel
import com.brivatix.ai.utils.LogQueueManager
import com.brivatix.ai.utils.Utils

import dagger.hilt.android.lifecycle.HiltViewModel

import java.util.Calendar
import java.util.concurrent.ConcurrentLinkedQueue

import javax.inject.Inject

import kotlin.math.round

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONObject

@HiltViewModel
class PlayerViewModel @Inject constructor(
    private val application: Application,
    private val mPlaylist: CampaignCycler,
    private val mPref: SharedPrefsHelper,
    private val restrictionEngine: RestrictionEngine,
    private val interactivityStore: InteractivityStore,
    private val campaignScheduler: CampaignScheduler,
    private val logManager: LogQueueManager,
    private val playbackAnnouncer: PlaybackAnnouncer,
) : ViewModel() {

    /**
     * Holds the single screen state. It is set with value on the main thread and with postValue
     * elsewhere, so a posted state lands only when the main looper runs it.
     */
    private val _uiManager: MutableLiveData<UIManager> = MutableLiveData()

    fun uiObserver(): LiveData<UIManager> = _uiManager

    // A kiosk campaign took the screen: end the interactivity that was showing unless it plays on top.
    private val kioskCoverageListener: (Boolean) -> Unit = { covering ->
        if (covering && playingInteractivityId != null) {
            // A trigger that was allowed to play on top of the kiosk campaign keeps running; only
            // its own end or a stop clears it.
            if (!kioskTriggerOnTop) {
                Log.i(TAG, "kiosk campaign started: ending trigger $playingInteractivityId")
                // The end timer is cancelled so it cannot later call onInteractivityFinished for
                // the trigger being dropped here.
                interactivityEndJob?.cancel()
                interactivityQueue.clear()
                playingInteractivityId = null
                playingActionIndex = 0
                // The id is null at this point, so the displayNextCampaign that
                // resumeNormalPlayback posts gets past the interactivity gate.
                resumeNormalPlayback()
            }
        }
    }

    init {
        // Property initializers run in source order, so the listener field above already holds its
        // lambda here. The same instance is removed in onCleared.
        KioskCoverage.addListener(kioskCoverageListener)
    }

    /**
     * Each subtype is one screen state pushed through _uiManager. DisplayMedia also records why it
     * plays: "scheduled" by default, "on_demand" from startOnDemand, or a value from
     * playbackReasonFor for interactivities.
     */
    sealed class UIManager {
        data object ConnectingScreen : UIManager()
        /**
         * startSignage fills the message with the player code while the screen is not paired.
         */
        data class ShowParingScreen(val message: String) : UIManager()
        /**
         * playbackType is "playbackType" for campaigns and "create_interactivity" for
         * interactivity content built by InteractivityCampaignMapper.
         */
        data class DisplayMedia(
            val campaign: Campaign,
            val playbackType: String,
            val playbackReason: String = "scheduled",
        ) : UIManager()

        /**
         * mediaList holds the files DownloadHelper still reports as missing.
         */
        data class DownloadingScreen(val mediaList: List<String>) : UIManager()

        /**
         * Shown when the playlist is empty or no campaign passes the schedule.
         * onDeviceDetailsChanged puts it back after applying settings in place.
         */
        data object NoContentScreen : UIManager()

        // Shown while the schedule has the screen outside its working hours.
        data class OffHoursScreen(val state: WorkingHours.State.Closed) : UIManager()

        // The CMS stopped this player; the cached playlist is kept.
        data class StoppedScreen(val reason: String?, val playerCode: String?) : UIManager()

        // Change screen rotation.
        data class ApplyRotation(val rotation: String) : UIManager()
    }

    /**
     * Re-entry guard for the search-and-show part of displayNextCampaign. It is raised only after
     * all the early returns and is always lowered in its finally block.
     */
    @Volatile
    private var isDisplayingCampaign = false

    // Campaign currently on screen.
    private var currentPlayingCampaignId: String? = null
        // Incident reports name the campaign on screen.
        set(value) { field = value; com.brivatix.ai.data.diagnostics.IncidentReporter.campaignId = value }

    // Ends the slot of the campaign on screen.
    private var durationJob: Job? = null

    // On-demand plays waiting for their turn: campaign id and repeat count.
    private val pendingOnDemand = ConcurrentLinkedQueue<Pair<String, Int>>()

    // On-demand campaign on screen — rotation defers around it.
    @Volatile
    private var onDemandCampaignId: String? = null

    /**
     * Ends the on-demand play after its computed length. startOnDemand replaces it and
     * finishOnDemand cancels it.
     */
    private var onDemandJob: Job? = null

    // Id of the interactivity currently on screen (null when no trigger is showing).
    @Volatile
    private var playingInteractivityId: String? = null

    // Whether the trigger on screen plays on top of a kiosk campaign.
    @Volatile
    private var kioskTriggerOnTop = false
    /**
     * Mirrors the volatile flag so the view can observe it.
     */
    private val _kioskTriggerOnTop = MutableLiveData(false)

    fun kioskTriggerOnTop(): LiveData<Boolean> = _kioskTriggerOnTop

    private fun setKioskTriggerOnTop(active: Boolean) {
        // Skips repeated values so observers see only real changes.
        if (kioskTriggerOnTop == active) return
        kioskTriggerOnTop = active
        _kioskTriggerOnTop.postValue(active)
    }

    // Settings-only changes are applied in place; a routing change restarts the signage.
    private fun onDeviceDetailsChanged() {
        // Reads the same stored JSON that startSignage parses.
        val details = mPref.getString("device.details")
        // Unparsable details fall back to a full restart rather than a partial apply.
        val fresh: PlayerModel? = try {
            Gson().fromJson(details, PlayerModel::class.java)
        } catch (e: Exception) {
            null
        }
        if (fresh == null) {
            startSignage(true)
            return
        }
        // routingOf joins paired, action, reason and player code. For example, a screen going from
        // paired to unpaired changes the leading "true|" to "false|", so the full restart can show
        // the pairing screen.
        if (routingOf(fresh) != lastRouting) {
            startSignage(true)
            return
        }

        Log.i(TAG, "settings changed — applying without restarting playback")
        // Captured before applyConfig, because applyConfig can set an ApplyRotation state that
        // replaces the idle screen. The idle screen is restored afterwards.
        val idleShowed = _uiManager.value is UIManager.NoContentScreen
        // Merged the same way as in startSignage, so restriction rules see the new tags, name, OS
        // and location.
        restrictionEngine.mergePlayerIdentity(
            fresh.data?.tags,
            fresh.data?.name ?: fresh.player_name,
            fresh.data?.osversion ?: fresh.platform,
            LocationRulePosition.name(fresh.settings?.manual_location, fresh.data?.locationName),
        )
        // No activity is passed on this path, so PlayerSettings gets null for it.
        applyConfig(fresh.settings)
        if (idleShowed) _uiManager.value = UIManager.NoContentScreen
    }

    /**
     * Replays the work that was held back while downloads were disallowed. Each flag checked here
     * was set by the path that gave up.
     */
    private fun onDownloadsAllowedAgain() {
        // The flag was set by verifyWebAppUpdates when it found downloads blocked.
        if (webAppRefreshDeferred) verifyWebAppUpdates(mPlaylist.campaignList)
        if (interactivityPrefetchDeferred) prefetchInteractivityMedia()
        // Off-hours content that isn't cached yet is shown again so it can be fetched now.
        showingOffHours?.let { closed ->
            if (closed.mode == WorkingHours.Mode.CONTENT &&
                OffHoursMedia.cachedFile(application, closed.content) == null
            ) {
                // force is needed because showOffHours ignores a state equal to the one already
                // shown.
                showOffHours(closed, force = true)
            }
        }
        // A report held for a blocked download goes out now.
        if (configReportPending) reportConfiguration(PlayerConfig.current)
        // An app update was waiting for downloads to be allowed.
        if (AppUpdater.waitingForDownloads) {
            // Runs on IO because the check and install may do network and file work.
            viewModelScope.launch(Dispatchers.IO) { AppUpdater.checkAndInstall(application) }
        }
    }

    /**
     * Handles every local broadcast action listed in registerReceiver.
     */
    private val appReceiver: AppReceiver = AppReceiver()
    /**
     * Registered for CONNECTIVITY_ACTION in registerReceiver and unregistered in onCleared.
     */
    private val networkReceiver = NetworkReceiver(this)

    /**
     * Makes registerReceiver idempotent across repeated startSession calls. It is cleared in
     * onCleared.
     */
    @Volatile
    private var receiversRegistered = false

    // Off-hours state on screen.
    private var showingOffHours: WorkingHours.State.Closed? = null

    /**
     * Created lazily on first use. That first use can be the onSettingsChanged call made by
     * startSignage's applyConfig, which happens before startSession calls start().
     */
    private val configRuntime: PlayerConfigRuntime by lazy {
        // Working-hours changes go to onWorkingHoursChanged. The trailing lambda runs when
        // downloads become allowed again.
        PlayerConfigRuntime(application, viewModelScope, ::onWorkingHoursChanged) {
            // Downloads allowed again: release a held playlist, or restart the deferred pass.
            if (!MqttMessageManager(application).releaseHeldPlaylist() && downloadsDeferred) {
                startSignage()
            }
            onDownloadsAllowedAgain()
        }
    }

    // Set while the settings report waits for the off-hours content download.
    @Volatile
    private var configReportPending = false

    // Off-hours content URL whose failure was already logged.
    @Volatile
    private var offHoursFailureLogged: String? = null

    /**
     * startSignage runs before configRuntime.start, so the first pass uses the stored settings.
     * The status lambda reads the live fields each time it is called, not at registration.
     */
    fun startSession(activity: Activity? = null) {
        // visible is false only while the working schedule reports Closed.
        LocalApiServer.status = {
            JSONObject()
                .put("visible", getClosedState() == null)
                .put("playing", playingInteractivityId != null || currentPlayingCampaignId != null)
                .put("campaign_id", currentPlayingCampaignId ?: JSONObject.NULL)
                .put("interactivity_id", playingInteractivityId ?: JSONObject.NULL)
        }
        startSignage(activity = activity)
        configRuntime.start()
        registerReceiver()
        startService()
        // Loads the interactivity payload, schedules it and prefetches its media.
        refreshInteractivity()

        // Initialize campaign scheduler
        try {
            // The listener is added before monitoring starts, so no validity change is reported to
            // nobody.
            campaignScheduler.addValidityChangeListener(validityListener)
            campaignScheduler.startMonitoring()
            Log.i(TAG, "Campaign scheduler initialized and started")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing campaign scheduler: ${e.message}", e)
        }
    }

    private fun applyConfig(model: Setting?, activity: Activity? = null) {
        // PlayerConfig is updated first, so reportConfiguration and the runtime read the new
        // values.
        PlayerConfig.update(application, model)
        // Fire TV devices keep the config update and report but skip system settings and rotation.
        if (model != null && !Utils.isFireTVDevice(application)) {
            PlayerSettings.applySettings(model, activity)
            // Handling screen rotation changes.
            model.screen_rotation?.takeIf { it.isNotBlank() }?.let {
                // Set with value, so this path has to run on the main thread.
                _uiManager.value = UIManager.ApplyRotation(it)
            }
        }
        // Runs even when model is null, so the runtime can re-evaluate the schedule and download
        // window.
        configRuntime.onSettingsChanged()
        // Null settings produce no report.
        model?.let { reportConfiguration(it) }
    }

    // Reports which settings applied, including the state of the off-hours content.
    private fun reportConfiguration(model: Setting) {
        // A missing or non-positive revision sends nothing. For example, revision 0 returns here.
        if ((model.configuration_revision ?: 0) <= 0) return
        // With no reporter installed there is nobody to report to.
        val report = PlayerConfig.onApplied ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // Serializes reports, so the "pending" report of one call and the final report of
            // another cannot interleave.
            configReportLock.withLock {
                try {
                    // Any failure to query the permission is reported as false.
                    val canWriteSettings = runCatching { PlayerSettings.canWriteSystemSettings() }.getOrDefault(false)
                    val device = ConfigurationReport.Facts(canWriteSettings)
                    val schedule = model.working_schedule

                    // A schedule with no off-hours content needs no download status, so the report
                    // goes out at once and clears any pending state.
                    if (!ConfigurationReport.usesOffHoursContent(schedule)) {
                        configReportPending = false
                        report(model, device)
                        return@withLock
                    }

                    val content = schedule?.off_hours?.content
                    val downloadAllowed = PlayerConfig.downloadsAllowed(application)
                    val hasUrl = !content?.url.isNullOrBlank()
                    val cached = OffHoursMedia.cachedFile(application, content) != null

                    // A first report goes out now, while the content download runs behind it.
                    if (hasUrl && !cached && downloadAllowed) {
                        report(
                            model,
                            device.copy(
                                offHoursContent = ConfigurationReport.Outcome(
                                    "pending", "Downloading the off-hours content.",
                                ),
                            ),
                        )
                    }

                    // present is true when the file was already cached, or when a URL exists and
                    // localFile returns a file.
                    val present = cached || (hasUrl && OffHoursMedia.localFile(application, content, downloadAllowed) != null)
                    // Turns the schedule, presence and download permission into a status and a
                    // message.
                    val offHours = ConfigurationReport.offHoursContentResult(schedule, present, downloadAllowed)

                    // A failure is logged once per content URL.
                    if (offHours.status == "failed" && hasUrl) {
                        if (offHoursFailureLogged != content?.url) {
                            offHoursFailureLogged = content?.url
                            logManager.addLog("player_logs", offHours.message, LogLevel.WARNING, "")
                        }
                    } else offHoursFailureLogged = null

                    // A pending result is remembered, so onDownloadsAllowedAgain sends the report
                    // again.
                    configReportPending = offHours.status == "pending"
                    report(model, device.copy(offHoursContent = offHours))
                } catch (e: Exception) {
                    Log.e(TAG, "settings report failed: ${e.message}", e)
                }
            }
        }
    }

    /**
     * Holds only one configuration report at a time; see reportConfiguration.
     */
    private val configReportLock = Mutex()

    // Broadcasts for MQTT messages, device details, on-demand, remote and interactivity events.
    private inner class AppReceiver : BroadcastReceiver() {
        // LocalBroadcastManager delivers on the main thread, so handlers here may set
        // _uiManager.value directly.
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                // This path applies settings in place unless routing changed.
                DEVICE_DETAILS_CHANGED -> this@PlayerViewModel.onDeviceDetailsChanged()
                // A new MQTT message restarts the signage and also re-downloads web apps.
                MQTT_MESSAGE_RECEIVED -> startSignage(true)
                // Clears the playlist, the interactivity state and the scheduler registrations,
                // but sets no new screen state.
                MQTT_MESSAGE_RECEIVED_DELETE_PLAYER -> {
                    mPlaylist.clearCampaignList()
                    currentPlayingCampaignId = null
                    cancelInteractivityTimeout()
                    try {
                        campaignScheduler.unregisterAllCampaigns()
                    } catch (e: Exception) {
                        Log.e(TAG, "Error unregistering campaigns on delete: ${e.message}", e)
                    }
                }

                "com.brivatix.PLAY_ON_DEMAND" -> this@PlayerViewModel.playOnDemand(
                    intent.getStringExtra("campaign_id") ?: "",
                    intent.getIntExtra("repeat", 1),
                    intent.getStringExtra("mode") ?: MODE_PLAY,
                )

                "com.brivatix.STOP_ON_DEMAND" -> this@PlayerViewModel.stopOnDemand()

                "com.brivatix.INTERACTIVITY_RECEIVED" -> this@PlayerViewModel.refreshInteractivity()

                "com.brivatix.REMOTE_KEY_PRESS" ->
                    intent.getStringExtra("key")?.let { this@PlayerViewModel.onKeyPress(it) }

                // Remote typing is about to send real key events; key_press
                // triggers stay quiet for a moment so typing is never swallowed.
                "com.brivatix.SUPPRESS_KEY_TRIGGERS" -> {
                    // elapsedRealtime ignores wall-clock changes. At 100,000 ms uptime this stores
                    // 105,000, and onKeyPress drops keys until then.
                    this@PlayerViewModel.suppressKeyTriggersUntil = android.os.SystemClock.elapsedRealtime() + REMOTE_TYPING_SUPPRESSION_MS
                    Log.i(TAG, "remote typing — key triggers muted for ${REMOTE_TYPING_SUPPRESSION_MS}ms")
                }

                "com.brivatix.ai.LOCAL_API_TRIGGER" ->
                    intent.getStringExtra("value")?.let { this@PlayerViewModel.onLocalApi(it) }

                "com.brivatix.WEBAPP_STOP_CAMPAIGN" -> this@PlayerViewModel.stopCurrentCampaignFromWebApp()

                // Run a specific interactivity by id.
                "com.brivatix.RUN_INTERACTIVITY" ->
                    intent.getStringExtra("interactivity_id")
                        ?.let { this@PlayerViewModel.triggerInteractivity(it, SOURCE_ON_DEMAND) }

                // A touch from InteractivityHandler, in screen pixels; the matcher tests its regions.
                "com.brivatix.TOUCH_INTERACTIVITY" -> application.resources.displayMetrics.let {
                    this@PlayerViewModel.onTouch(
                        intent.getFloatExtra(InteractivityHandler.EXTRA_TOUCH_X, -1f),
                        intent.getFloatExtra(InteractivityHandler.EXTRA_TOUCH_Y, -1f),
                        it.widthPixels,
                        it.heightPixels,
                    )
                }
            }
        }
    }

    // Read the WorkingHours from the config.
    private fun getClosedState(): WorkingHours.State.Closed? {
        // Evaluated fresh on every call from the current schedule. Null means the screen is not in
        // a Closed state.
        return WorkingHours.evaluate(PlayerConfig.current.working_schedule) as? WorkingHours.State.Closed
    }

    // Show the off-hours screen. Re-applying the same state does nothing unless forced.
    private fun showOffHours(state: WorkingHours.State.Closed, force: Boolean = false) {
        // Without force, an equal state already on screen is not pushed again.
        if (!force && showingOffHours == state) return
        showingOffHours = state
        _uiManager.value = UIManager.OffHoursScreen(state)
    }

    /**
     * Stops timers and forgets the current campaign but sets no new screen state; the caller
     * decides what shows next.
     */
    private fun stopCurrentCampaignGracefully() {
        try {
            Log.i(TAG, "Stopping current campaign gracefully")
            cancelDuration()
            cancelInteractivityTimeout()
            currentPlayingCampaignId = null
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping campaign gracefully: ${e.message}", e)
        }
    }

    // Refresh from CMS or internally.
    fun startSignage(
        shouldVerifyWebApp: Boolean = false,
        activity: Activity? = null,
        afterDownloadPass: Boolean = false,
    ) {
        // The old rotation timer is cancelled first, so it cannot fire displayNextCampaign in the
        // middle of a rebuild.
        cancelDuration()
        currentPlayingCampaignId = null
        val details = mPref.getString("device.details")
        Log.i(TAG, "startSignage: ${mPref.getString("device.details.playlist")}")
        // With no stored details the screen waits on the connecting state.
        if (details.isNullOrEmpty()) {
            _uiManager.value = UIManager.ConnectingScreen
            return
        }
        // Unparsable details leave the screen on the connecting state, as with no stored details.
        val fresh: PlayerModel = try {
            Gson().fromJson(details, PlayerModel::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "startSignage: stored device details could not be parsed: ${e.message}", e)
            _uiManager.value = UIManager.ConnectingScreen
            return
        }
        restrictionEngine.mergePlayerIdentity(
            fresh.data?.tags,
            fresh.data?.name ?: fresh.player_name,
            fresh.data?.osversion ?: fresh.platform,
            LocationRulePosition.name(fresh.settings?.manual_location, fresh.data?.locationName),
        )
        // The stop action applies only to an unpaired record. The playlist cache is left untouched
        // so content returns once the CMS resumes the screen.
        if (!fresh.paired && fresh.action.equals("action_stop_player", ignoreCase = true)) {
            Log.i(
                TAG,
                "player stopped by CMS (reason=${fresh.reason}) — cache left intact",
            )
            logManager.addLog(
                "player_logs",
                "Playback paused by BrivaTix: ${stopReasonText(fresh.reason)} " +
                    "The screen resumes on its own once this is resolved.",
                LogLevel.WARNING,
                "",
            )
            _uiManager.value = UIManager.StoppedScreen(
                reason = fresh.reason,
                playerCode = fresh.player_code,
            )
            return
        }
        // Remember what the screen is paired as, so a routing change restarts the signage.
        lastRouting = routingOf(fresh)
        // Settings are applied before the paired check, so an unpaired screen still gets rotation
        // and system settings.
        applyConfig(fresh.settings, activity)

        if (!fresh.paired) {
            _uiManager.value = UIManager.ShowParingScreen(fresh.player_code)
            return
        }
        // Runs before the playlist is parsed, so content cached for another pairing never plays.
        dropPlaylistOfPreviousPairing(fresh)
        // Off-hours takes priority over the playlist. force re-shows the screen even when the
        // state is unchanged.
        getClosedState()?.let {
            showOffHours(it, force = true)
            return
        }

        // Parse the latest playlist
        val playList = mPref.getString("device.details.playlist")
        Log.d(TAG, "playlist_details $playList")
        if (playList != null) {
            // A non-empty string that fails to parse is wiped so it is not retried. An empty
            // string is left as it is.
            if (!mPlaylist.parse(playList) && playList.isNotEmpty()) {
                Log.w(TAG, "discarding unusable cached playlist (${playList.length} chars)")
                mPref.putString("device.details.playlist", "")
            }
            val campaigns = mPlaylist.campaignList
            Log.d(TAG, "total_campaigns: ${campaigns.size}")
            logManager.addLog("player_logs", "Loaded ${campaigns.size} campaign(s)", LogLevel.INFO, "")

            // An empty list still counts as applied content, so the sync is acknowledged.
            if (campaigns.isEmpty()) {
                _uiManager.value = UIManager.NoContentScreen
                try {
                    campaignScheduler.unregisterAllCampaigns()
                } catch (e: Exception) {
                    Log.e(TAG, "Error unregistering campaigns: ${e.message}", e)
                }
                ContentSyncAck.applied(application)
                return
            }

            // Union of every campaign's player tags, with duplicates removed. Nothing is updated
            // when no campaign has tags.
            val tags = campaigns.flatMap { it.player_tags ?: emptyList() }.distinct().takeIf { it.isNotEmpty() }
            if (tags != null) restrictionEngine.updatePlayerTags(tags)

            try {
                // If one registration throws, the campaigns after it stay unregistered.
                campaigns.forEach { campaignScheduler.registerCampaign(it) }
                Log.d(TAG, "Registered ${campaigns.size} campaigns with scheduler")
            } catch (e: Exception) {
                Log.e(TAG, "Error registering campaigns with scheduler: ${e.message}", e)
            }

            // Lists files that belong to the playlist but are not on disk yet.
            val mediaList = DownloadHelper.getDownloadableMedia(campaigns, application)
            // Missing media that may not be downloaded now: play what is cached.
            downloadsDeferred = mediaList.isNotEmpty() && !PlayerConfig.downloadsAllowed(application)
            if (downloadsDeferred) {
                Log.i(
                    TAG,
                    "downloads deferred by policy (${mediaList.size} file(s)) — playing cached content",
                )
                logManager.addLog(
                    "player_logs",
                    "Downloads deferred by download schedule or network restriction",
                    LogLevel.INFO,
                    "",
                )
                displayNextCampaign()
            } else if (mediaList.isEmpty()) {
                displayNextCampaign()
                if (shouldVerifyWebApp) verifyWebAppUpdates(campaigns)
                // Acknowledged only when every file is present; the deferred branch leaves the
                // sync unacknowledged.
                ContentSyncAck.applied(application)
            } else if (afterDownloadPass) {
                // The pass has ended with files still missing: what is on disk plays (an item whose
                // file is missing gives way), and later passes try those files again.
                displayNextCampaign()
            } else {
                Log.d(TAG, "mediaList: $mediaList")
                // The download screen takes over. onDownloadPassComplete, when called, runs this
                // method again with afterDownloadPass set.
                _uiManager.postValue(UIManager.DownloadingScreen(mediaList))
            }
        }
    }

    // Stops a campaign that became invalid while playing, and starts a valid one when nothing plays.
    private val validityListener = object : CampaignScheduler.CampaignValidityListener {
        // Only the campaign on screen is stopped; other campaigns that turn invalid are filtered
        // out by findNextScheduledCampaign's schedule check.
        override fun onCampaignBecameInvalid(campaign: Campaign, reason: String) {
            try {
                Log.i(TAG, "Campaign ${campaign.campaign_id} became invalid (reason: $reason)")

                // Check if this is the currently playing campaign
                if (currentPlayingCampaignId == campaign.campaign_id) {
                    Log.d(TAG, "Stopping currently playing campaign ${campaign.campaign_id} due to: $reason")

                    // Posted to the main looper because displayNextCampaign sets _uiManager.value.
                    Handler(Looper.getMainLooper()).post {
                        stopCurrentCampaignGracefully()
                        displayNextCampaign()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error handling campaign became invalid: ${e.message}", e)
            }
        }

        // Starts playback only when nothing is current. A campaign missing from the list (index
        // -1) is ignored.
        override fun onCampaignBecameValid(campaign: Campaign) {
            try {
                Log.i(TAG, "Campaign ${campaign.campaign_id} became valid - checking if should start playback")

                // Check if there is no campaign currently playing, then start this one
                if (mPlaylist.currentCampaign == null || currentPlayingCampaignId == null) {
                    Log.i(TAG, "No campaign currently playing, starting valid campaign ${campaign.campaign_id}")

                    // Find the index of this campaign in the playlist
                    val campaignIndex = mPlaylist.campaignList.indexOfFirst { it.campaign_id == campaign.campaign_id }
                    if (campaignIndex >= 0) {
                        // Moves the cycler index before the posted call, so the search in
                        // findNextScheduledCampaign starts from this position.
                        mPlaylist.setCampaignIndex(campaignIndex)
                        Handler(Looper.getMainLooper()).post {
                            displayNextCampaign()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error handling campaign became valid: ${e.message}", e)
            }
        }
    }

    // A playlist cached for another pairing of this screen is dropped.
    private fun dropPlaylistOfPreviousPairing(model: PlayerModel) {
        // The owner key is built from the player code and the player id.
        val incoming = PlaylistOwner.of(model.player_code, model.data?.id)
        val cached = mPref.getString("device.details.playlist.owner")
        // belongsElsewhere decides whether the stored owner conflicts with the incoming one.
        if (PlaylistOwner.belongsElsewhere(cached, incoming)) {
            Log.w(TAG, "cached playlist belongs to [$cached], screen is now [$incoming] — clearing it")
            mPref.putString("device.details.playlist", "")
            mPlaylist.clearCampaignList()
            currentPlayingCampaignId = null
            try {
                campaignScheduler.unregisterAllCampaigns()
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering campaigns of the previous pairing: ${e.message}", e)
            }
            logManager.addLog("player_logs", "Cleared content cached for a previous pairing", LogLevel.WARNING, "")
        }
        // Written whenever it differs, including the first time, so the next pairing is compared
        // with this one.
        if (cached != incoming) mPref.putString("device.details.playlist.owner", incoming)
    }

    /**
     * Null campaigns and schedule errors both count as not scheduled, so a broken schedule is
     * skipped instead of crashing rotation.
     */
    fun isCampaignScheduled(campaign: Campaign?): Boolean {
        if (campaign == null) {
            Log.d(TAG, "Campaign is null, not scheduled")
            return false
        }

        return try {
            val isValid = restrictionEngine.isCampaignScheduled(campaign.campaign_schedule, campaign.player_tags)
            Log.i(TAG, "Campaign ${campaign.campaign_id} (${campaign.campaign_name}) scheduled: $isValid")
            isValid
        } catch (e: Exception) {
            Log.e(TAG, "Error checking campaign schedule: ${e.message}", e)
            false
        }
    }

    /**
     * Returns null when there is no current campaign or its flag is unset.
     */
    private fun isCampaignPaused(): Boolean? {
        val paused = mPlaylist.currentCampaign?.is_paused
        Log.d(TAG, "isCampaignPaused: $paused")
        return paused
    }

    /**
     * A campaign is fully downloaded when DownloadHelper lists no missing media for it alone.
     */
    private fun isFullyDownloaded(campaign: Campaign): Boolean =
        DownloadHelper.getDownloadableMedia(listOf(campaign), application).isEmpty()

    /**
     * Scans the whole list once, starting after the current index, and moves the cycler index to
     * the hit. With 5 campaigns and current index 3, it checks 4, 0, 1, 2, 3, so the current
     * campaign is picked again only when no other one qualifies.
     */
    private fun findNextScheduledCampaign(): Campaign? {
        val campaigns = mPlaylist.campaignList

        if (campaigns.isEmpty()) {
            Log.d(TAG, "No campaigns available")
            return null
        }

        // Start search from the next campaign after current one
        var searchIndex = (mPlaylist.currentCampaignIndex + 1) % campaigns.size

        // Search through the entire list once
        for (i in campaigns.indices) {
            val campaign = campaigns[searchIndex]

            // On-demand campaigns never rotate. While downloads are deferred, only campaigns with
            // all their media qualify.
            if (!campaign.isOnDemand() &&
                isCampaignScheduled(campaign) &&
                (!downloadsDeferred || isFullyDownloaded(campaign))
            ) {
                // Update current index to the found campaign
                mPlaylist.setCampaignIndex(searchIndex)
                Log.d(TAG, "Found scheduled campaign at index $searchIndex: ${campaign.campaign_name}")
                return campaign
            }

            // Move to next campaign
            searchIndex = (searchIndex + 1) % campaigns.size
        }

        Log.w(TAG, "No scheduled campaigns found after checking all ${campaigns.size} campaigns")
        return null
    }

    /**
     * The gates run in order: re-entry, interactivity, off-hours, on-demand, decoder restart,
     * queued plays. Only after all of them does the scheduled rotation run.
     */
    fun displayNextCampaign() {
        // Prevent multiple simultaneous calls
        if (isDisplayingCampaign) {
            Log.w(TAG, "displayNextCampaign() already in progress, skipping")
            return
        }

        // An interactivity owns the screen and suspends rotation
        if (playingInteractivityId != null) {
            Log.i(TAG, "interactivity $playingInteractivityId is on screen — deferring campaign rotation")
            return
        }

        // The rotation timer may still fire outside working hours.
        if (getClosedState() != null) {
            Log.i(TAG, "outside working hours — not rotating campaigns")
            return
        }

        // An on-demand campaign owns the screen.
        if (onDemandCampaignId != null) {
            Log.i(TAG, "on-demand $onDemandCampaignId is on screen — deferring campaign rotation")
            return
        }

        // A pending decoder restart runs before the next campaign is shown.
        if (CodecMemoryGuard.check()) {
            if (!codecRestartRunning) {
                codecRestartRunning = true
                viewModelScope.launch(Dispatchers.IO) {
                    CodecMemoryGuard.restartIfPending()?.let { freedMb ->
                        Log.i(
                            TAG,
                            "Freed $freedMb MB of memory held by the screen's video decoder, so playback stays smooth. Videos on screen may restart for a moment.",
                        )
                    }
                    withContext(Dispatchers.Main) {
                        codecRestartRunning = false
                        displayNextCampaign()
                    }
                }
            }
            // Returns even while a restart is already running, because the running restart will
            // call back.
            return
        }

        // Queued on-demand plays and interactivities go before the rotation.
        val startedOnDemand = pendingOnDemand.startNextPlayable { id, repeat ->
            mPlaylist.campaignList.find { it.campaign_id == id }?.let { startOnDemand(it, repeat) } ?: false
        }
        // The || short-circuits: the interactivity queue is drained only when no on-demand play
        // started.
        if (startedOnDemand || drainInteractivityQueue()) return

        // Raised only here, after every early return, and lowered in the finally block even when a
        // step throws.
        isDisplayingCampaign = true
        try {
            val campaign = findNextScheduledCampaign()
            // With no qualifying campaign the current id is cleared, so on-demand and
            // interactivity placement no longer refer to it.
            if (campaign == null) {
                Log.w(TAG, "No scheduled campaigns found")
                currentPlayingCampaignId = null
                _uiManager.value = UIManager.NoContentScreen
                return
            }
            currentPlayingCampaignId = campaign.campaign_id
            Log.i(TAG, "display next campaign !!!! ${campaign.zones.size} (ID: ${campaign.campaign_id})")
            _uiManager.postValue(UIManager.DisplayMedia(campaign, "playbackType"))
            // Announces the campaign as now playing.
            playbackAnnouncer.playing(campaign.campaign_name, campaign.campaign_id)
            Log.d(TAG, "campaign size ${mPlaylist.campaignList.size}")
            // A single loop campaign stays on screen without a timer.
            val loopCampaigns = mPlaylist.campaignList.count { !it.isOnDemand() }
            if (loopCampaigns == 1) {
                setDuration(Int.MAX_VALUE)
            } else {
                // The slot length comes from campaignSeconds; for example, a duration of "12.6"
                // gives a 13-second timer.
                setDuration(campaignSeconds(campaign))
            }
            Log.i(TAG, "duration: ${campaign.campaign_settings.duration}")
        } finally {
            isDisplayingCampaign = false
        }
    }

    /**
     * mode selects how the play competes with what is on screen; repeat sets how many slot lengths
     * it lasts.
     */
    fun playOnDemand(
        campaignId: String,
        repeat: Int,
        mode: String,
    ) {
        // A kiosk campaign owns the screen, and nothing cuts in.
        if (KioskCoverage.covering) {
            logManager.addLog(
                "player_logs",
                "On-demand $campaignId not played: a kiosk campaign is showing on this screen",
                LogLevel.WARNING,
                "",
            )
            return
        }
        // Off-hours requests are only written to the debug log, not to player_logs.
        if (getClosedState() != null) {
            Log.i(TAG, "on-demand $campaignId ignored — outside working hours")
            return
        }
        val campaign = mPlaylist.campaignList.find { it.campaign_id == campaignId }
        if (campaign == null) {
            Log.w(TAG, "on-demand $campaignId is not published to this player")
            logManager.addLog(
                "player_logs",
                "On-demand $campaignId skipped: not published to this player",
                LogLevel.WARNING,
                "",
            )
            return
        }

        // The screen counts as owned while an on-demand play or an interactivity is showing, but
        // not during normal rotation.
        val owns = onDemandCampaignId != null || playingInteractivityId != null

        // The mode is trimmed and lowercased, so " Queue " matches queue. "queue" always waits,
        // "playqueue" waits only while the screen is owned, and "play" or any other value clears
        // the queue and starts now.
        when (mode.trim().lowercase()) {
            // Waits for the end of the current slot.
            MODE_QUEUE -> {
                pendingOnDemand.add(campaignId to repeat)
                // During normal rotation, the end of the current slot must run displayNextCampaign
                // so the queue is read.
                if (!owns) armLoopBoundary()
                return
            }

            // Waits only while an on-demand play or an interactivity owns the screen.
            MODE_PLAY_QUEUE -> if (owns) {
                pendingOnDemand.add(campaignId to repeat)
                return
            }

            // A direct play throws the waiting line away.
            else -> pendingOnDemand.clear()
        }
        // When media is still missing, startOnDemand logs and returns false, and the request ends
        // here.
        startOnDemand(campaign, repeat)
    }

    fun stopOnDemand() {
        // Does nothing when no on-demand play is showing or waiting.
        if (onDemandCampaignId == null && pendingOnDemand.isEmpty()) return
        pendingOnDemand.clear()
        // finishOnDemand also resumes rotation.
        finishOnDemand()
    }

    /**
     * Also runs when the play timer expires. It clears both ids before posting, so
     * displayNextCampaign gets past its on-demand gate and reads the queues.
     */
    internal fun finishOnDemand() {
        onDemandJob?.cancel()
        onDemandJob = null
        onDemandCampaignId = null
        currentPlayingCampaignId = null
        Handler(Looper.getMainLooper()).post { displayNextCampaign() }
    }

    /**
     * Returns true only when an interactivity now owns the screen.
     */
    private fun drainInteractivityQueue(): Boolean {
        // An interactivity already on screen finishes first; its end drains the queue again.
        if (playingInteractivityId != null) return false
        val id = interactivityQueue.poll() ?: return false
        Log.i(TAG, "draining interactivity queue -> $id")
        val item = interactivityStore.byId(id)
        val trigger = item?.let(interactivityStore::primaryTrigger)
        if (item == null || trigger == null) {
            // Recurses to skip ids that no longer resolve or have no trigger, until a usable one
            // is found or the queue is empty.
            return drainInteractivityQueue()
        }
        playInteractivity(item, trigger, SOURCE_QUEUE, 0)
        // playInteractivity can return without playing, for example off-hours or missing media;
        // the polled entry is then gone and this reports false.
        return playingInteractivityId != null
    }

    /**
     * Returns false, without touching the screen, when any of the campaign's media is missing.
     */
    private fun startOnDemand(
        campaign: Campaign,
        repeat: Int,
    ): Boolean {
        val campaignId = campaign.campaign_id
        if (DownloadHelper.getDownloadableMedia(listOf(campaign), application).isNotEmpty()) {
            Log.w(TAG, "on-demand $campaignId still downloading — not playing yet")
            return false
        }
        // Rotation is paused for the length of the on-demand play.
        cancelDuration()
        // The previous on-demand timer is cancelled so its finish cannot cut this play short.
        onDemandJob?.cancel()
        onDemandCampaignId = campaignId
        currentPlayingCampaignId = campaignId

        logManager.addLog(
            "player_logs",
            "On-demand: playing ${campaign.campaign_name} ($campaignId), repeat $repeat",
            LogLevel.INFO,
            "",
        )

        _uiManager.postValue(
            UIManager.DisplayMedia(campaign, "playbackType", playbackReason = "on_demand"),
        )

        // repeat of 0 or less plays until midnight.
        val slotMs = campaignSeconds(campaign) * 1000L
        // With repeat 3 and a duration of "20", this is 3 × 20,000 = 60,000 ms. Repeat 0 lasts
        // until the next local midnight.
        val playbackMs = if (repeat <= 0) millisToMidnight() else repeat * slotMs

        // viewModelScope runs on Main, so finishOnDemand runs on the main thread.
        onDemandJob = viewModelScope.launch {
            delay(playbackMs)
            finishOnDemand()
        }
        return true
    }

    // Ends the current slot so a queued on-demand play can start.
    private fun armLoopBoundary() {
        // A running rotation timer will call displayNextCampaign anyway, which starts the queued
        // play. This timer is only needed in single-campaign mode, where no timer runs.
        if (durationJob?.isActive == true) return
        val playing = mPlaylist.campaignList.find { it.campaign_id == currentPlayingCampaignId }
        // If the playing campaign cannot be found, campaignSeconds(null) gives the 30-second
        // default.
        val seconds = campaignSeconds(playing)
        durationJob = viewModelScope.launch {
            delay(seconds * 1000L)
            displayNextCampaign()
        }
    }

    /**
     * Always cancels the previous timer, so at most one rotation timer runs.
     */
    private fun setDuration(seconds: Int) {
        durationJob?.cancel()
        // Int.MAX_VALUE means a single loop campaign; no timer is armed, and armLoopBoundary or
        // the memory watch end its slot.
        if (seconds == Int.MAX_VALUE) {
            Log.d(TAG, "Duration is MAX_VALUE (single campaign), no timer needed")
            return
        }
        durationJob = viewModelScope.launch(Dispatchers.IO) {
            // Int times Long gives a Long, so long durations do not overflow.
            delay(seconds * 1000L)
            withContext(Dispatchers.Main) { displayNextCampaign() }
        }
    }

    private fun startService() {
        // Skips starting when the service already runs.
        if (MqttClientService.isRunning) return
        val mqttIntent = Intent(application, MqttClientService::class.java)
        // From Android O on, a service started from the background must be started as a foreground
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            application.startForegroundService(mqttIntent)
        } else {
            application.startService(mqttIntent)
        }
    }

    /**
     * Restrictions are checked when the schedule fires, using the current playlist tags, not when
     * the item is scheduled.
     */
    private val interactivityScheduler: InteractivityScheduler by lazy {
        InteractivityScheduler(interactivityStore) { item, via ->
            if (interactivityStore.isAllowedNow(item, currentPlayerTags())) {
                activate(item, via)
            } else {
                Log.i(TAG, "'${item.name}' skipped ($via): restrictions not met")
            }
        }
    }

    /**
     * Holds interactivity ids waiting for the screen, duplicates included. It is cleared by stops,
     * by kiosk coverage and by cancelInteractivityTimeout.
     */
    private val interactivityQueue = ConcurrentLinkedQueue<String>()

    /**
     * Reports whether any interactivity matched the key.
     */
    fun onKeyPress(key: String): Boolean {
        if (getClosedState() != null) return false
        // Compared with the deadline set by the SUPPRESS_KEY_TRIGGERS broadcast.
        if (android.os.SystemClock.elapsedRealtime() < suppressKeyTriggersUntil) {
            Log.d(TAG, "ignoring key '$key' — remote typing in progress")
            return false
        }

        // Runs before matching, so even an unmatched key re-arms the idle timeout.
        noteInteraction()
        val matches = interactivityStore.matchKeyPress(key, currentPlayerTags())
        if (matches.isEmpty()) return false
        // Each match goes through activate in list order; queue-type triggers can stack several
        // entries.
        matches.forEach { item ->
            Log.i(TAG, "key '$key' activated '${item.name}' (${item.id})")
            activate(item, SOURCE_KEY_PRESS)
        }
        return true
    }

    /**
     * Returns how many interactivities matched, and 0 outside working hours.
     */
    fun onLocalApi(value: String): Int {
        if (getClosedState() != null) return 0
        val matches = interactivityStore.matchLocalApi(value, currentPlayerTags())
        matches.forEach { item ->
            Log.i(TAG, "local API '$value' activated '${item.name}' (${item.id})")
            activate(item, SOURCE_LOCAL_API)
        }
        if (matches.isEmpty()) Log.i(TAG, "local API '$value' matched no interactivity")
        return matches.size
    }

    /**
     * The screen size is passed along with the touch point so the store can match regions against
     * it.
     */
    fun onTouch(x: Float, y: Float, screenWidth: Int, screenHeight: Int): Boolean {
        if (getClosedState() != null) return false
        noteInteraction()
        val matches = interactivityStore.matchTouch(x, y, screenWidth, screenHeight, currentPlayerTags())
        if (matches.isEmpty()) return false
        matches.forEach { item ->
            Log.i(TAG, "touch ($x,$y) activated '${item.name}' (${item.id})")
            activate(item, SOURCE_TOUCH)
        }
        return true
    }

    // Re-arms the idle timeout when an interactivity is configured for it.
    private fun noteInteraction() {
        // Does nothing when no idle-timeout interactivity is configured.
        if (interactivityStore.idleTimeoutItem() == null) return
        interactivityScheduler.armIdleTimeout {
            // The item is looked up again when the timer fires, so a changed payload is honoured.
            interactivityStore.idleTimeoutItem()?.let { item ->
                if (interactivityStore.isAllowedNow(item, currentPlayerTags())) {
                    activate(item, SOURCE_TIMEOUT)
                }
            }
        }
    }

    // Index of the trigger action on screen.
    private var playingActionIndex = 0

    // Moves to the next action of the interactivity, or back to normal playback after the last one.
    internal fun onInteractivityFinished(triggerItemId: String, source: String = SOURCE_QUEUE) {
        // A late timer for an interactivity that is no longer on screen is ignored.
        if (playingInteractivityId != triggerItemId) return
        val item = interactivityStore.byId(triggerItemId)
        // For triggers [play A, play B, stop]: when A ends (index 0), B plays at index 1; when B
        // ends, the next action is stop, so stopInteractivity runs.
        val next = item?.triggers.orEmpty().getOrNull(playingActionIndex + 1)
        if (item == null || next == null) {
            endInteractivity()
            return
        }
        // The stop type is compared after trimming and lowercasing, like in activate.
        if (next.triggerType?.trim()?.lowercase() == TRIGGER_STOP) {
            stopInteractivity(item)
            return
        }

        val endJob = interactivityEndJob
        playInteractivity(item, next, source, actionIndex = playingActionIndex + 1)
        // No new end timer means the next action did not play; the interactivity ends here.
        if (interactivityEndJob === endJob) endInteractivity()
    }

    private fun endInteractivity() {
        playingInteractivityId = null
        setKioskTriggerOnTop(false)
        playingActionIndex = 0
        // Queued interactivities go before campaigns.
        if (!drainInteractivityQueue()) {
            resumeNormalPlayback()
        }
    }

    /**
     * Clears the queue as well, so nothing that was waiting plays after a stop.
     */
    private fun stopInteractivity(interactivity: Interactivity) {
        Log.i(TAG, "stop trigger from '${interactivity.name}'")
        interactivityEndJob?.cancel()
        interactivityScheduler.cancelIdleTimeout()
        interactivityQueue.clear()
        playingInteractivityId = null
        setKioskTriggerOnTop(false)
        resumeNormalPlayback()
    }

    /**
     * Called by the config runtime when the working-hours state changes.
     */
    internal fun onWorkingHoursChanged(state: WorkingHours.State) {
        when (state) {
            is WorkingHours.State.Closed -> {
                logManager.addLog(
                    "player_logs",
                    "Outside working hours — ${state.mode.wire}",
                    LogLevel.INFO,
                    "",
                )
                // Timers and the interactivity state are cleared before the off-hours screen is
                // shown.
                stopCurrentCampaignGracefully()
                showOffHours(state)

                // Only DISPLAY_OFF puts the display to sleep; other closed modes keep it awake to
                // show their screen.
                if (state.mode == WorkingHours.Mode.DISPLAY_OFF) {
                    DisplayPower.sleep(viewModelScope)
                } else {
                    DisplayPower.wake(viewModelScope)
                }
            }

            // showingOffHours is reset, so the next Closed state is shown even if it equals the
            // last one.
            WorkingHours.State.Open -> {
                showingOffHours = null
                logManager.addLog("player_logs", "Working hours started — resuming playback", LogLevel.INFO, "")
                DisplayPower.wake(viewModelScope)
                // Rebuilds everything from the stored details, including the rotation.
                startSignage()
            }
        }
    }

    /**
     * Gates run in order: working hours, then kiosk coverage, then a primary trigger. Only
     * on_demand and local_api refusals are written to player_logs; the other sources are dropped
     * silently.
     */
    private fun activate(interactivity: Interactivity, source: String) {
        if (getClosedState() != null) {
            Log.i(TAG, "'${interactivity.name}' via $source not played: outside working hours")
            if (source == SOURCE_ON_DEMAND || source == SOURCE_LOCAL_API) {
                logManager.addLog(
                    "player_logs",
                    "Trigger '${interactivity.name ?: interactivity.id}' not played: the screen is outside its working hours",
                    LogLevel.WARNING,
                    "",
                )
            }
            return
        }

        // While a kiosk campaign shows, only a local API trigger marked to play on top gets through.
        if (KioskCoverage.covering && !(source == SOURCE_LOCAL_API && interactivity.playOnTop)) {
            if (source == SOURCE_ON_DEMAND || source == SOURCE_LOCAL_API) {
                logManager.addLog(
                    "player_logs",
                    "Trigger '${interactivity.name ?: interactivity.id}' not played: a kiosk campaign is showing on this screen",
                    LogLevel.WARNING,
                    "",
                )
            }
            return
        }

        val trigger = interactivityStore.primaryTrigger(interactivity)
        if (trigger == null) {
            Log.w(TAG, "'${interactivity.name}' has no trigger")
            return
        }
        logManager.addLog(
            "player_logs",
            "Interactivity '${interactivity.name}' activated by $source (${trigger.triggerType})",
            LogLevel.INFO,
            "",
        )
        // Dispatches on the primary trigger's type after trimming and lowercasing, so " Play "
        // counts as play.
        when (trigger.triggerType?.trim()?.lowercase()) {
            TRIGGER_ENQUEUE_AND_PLAY -> enqueueInteractivity(interactivity, true, source)
            TRIGGER_ENQUEUE -> enqueueInteractivity(interactivity, false, source)
            TRIGGER_PLAY -> playInteractivity(interactivity, trigger, source, 0)
            TRIGGER_STOP -> stopInteractivity(interactivity)
            else -> Log.w(TAG, "unknown trigger_type '${trigger.triggerType}' on '${interactivity.name}'")
        }
    }

    // Plays right away when asked to and nothing is showing; otherwise waits in the queue.
    private fun enqueueInteractivity(interactivity: Interactivity, play: Boolean, source: String) {
        // Plays at once only when asked to and no interactivity is showing; otherwise the id waits
        // for drainInteractivityQueue.
        if (play && playingInteractivityId == null) {
            interactivityStore.primaryTrigger(interactivity)?.let { playInteractivity(interactivity, it, source) }
            return
        }
        // Repeated activations add duplicate entries.
        interactivityQueue.add(interactivity.id)
        Log.i(
            TAG,
            "queued '${interactivity.name}' (${interactivityQueue.size} waiting, playing=$playingInteractivityId)",
        )
    }

    /**
     * actionIndex records which entry of the interactivity's triggers is on screen;
     * onInteractivityFinished reads it to find the next one.
     */
    private fun playInteractivity(
        interactivity: Interactivity,
        trigger: Trigger,
        source: String,
        actionIndex: Int = 0,
    ) {
        // Re-checked at the display point: a queued item can wait past the start of off-hours.
        if (getClosedState() != null) return

        // When the mapper builds no campaign, nothing plays and the state is unchanged.
        val interactivityCampaign = InteractivityCampaignMapper.toCampaign(interactivity, trigger) ?: return

        // Named region → that zone of the campaign on screen; otherwise full screen.
        val playing = mPlaylist.campaignList.find { it.campaign_id == currentPlayingCampaignId }
        // The content is placed into the named zone of the campaign on screen. A mapper failure or
        // null result falls back to full screen.
        val target = playing?.let {
            runCatching { InteractivityCampaignMapper.intoRegion(it, interactivityCampaign, trigger.namedRegion) }.getOrNull()
        } ?: run {
            if (!trigger.namedRegion.isNullOrBlank()) {
                Log.i(TAG, "'${interactivity.name}': region '${trigger.namedRegion}' not on screen, playing full screen")
            }
            interactivityCampaign
        }

        // Missing media is checked on the final target, including any zone it was placed into.
        val mediaList = DownloadHelper.getDownloadableMedia(listOf(target), application)
        if (mediaList.isNotEmpty()) {
            Log.w(TAG, "'${interactivity.name}' missing ${mediaList.size} file(s) — prefetching, not playing")
            // The prefetch runs in the background; a later activation can play the item once the
            // files are present.
            prefetchInteractivityMedia()
            return
        }

        // Rotation and any earlier interactivity timer stop only once the content is known to be
        // playable.
        cancelDuration() // an interactivity suspends normal rotation
        interactivityEndJob?.cancel()
        playingInteractivityId = interactivity.id
        playingActionIndex = actionIndex
        // Matches the exception in activate: only a local API trigger marked playOnTop plays over
        // the kiosk campaign.
        if (KioskCoverage.covering && interactivity.playOnTop && source == SOURCE_LOCAL_API) {
            Log.i(TAG, "'${interactivity.name}' plays on top of the kiosk campaign")
            setKioskTriggerOnTop(true)
        }

        _uiManager.postValue(
            UIManager.DisplayMedia(target, "create_interactivity", playbackReason = playbackReasonFor(source)),
        )

        // The length comes from the mapped campaign's own zones and the trigger, not from the
        // region-merged target.
        val seconds = InteractivityCampaignMapper.displayDurationSeconds(interactivityCampaign.zones, trigger)
        // When the timer runs out, the next action starts or normal playback resumes.
        interactivityEndJob = viewModelScope.launch {
            delay(seconds * 1000L)
            onInteractivityFinished(interactivity.id, source)
        }
    }

    /**
     * An empty playlist needs a full rebuild; otherwise the next campaign is posted to the main
     * looper.
     */
    private fun resumeNormalPlayback() {
        if (mPlaylist.campaignList.isEmpty()) {
            startSignage()
            return
        }
        Handler(Looper.getMainLooper()).post { displayNextCampaign() }
    }

    /**
     * Union of all campaigns' player tags, or null when none are set; restriction checks use it as
     * the player's tags.
     */
    private fun currentPlayerTags(): List<String>? =
        mPlaylist.campaignList.flatMap { it.player_tags ?: emptyList() }.distinct().takeIf { it.isNotEmpty() }

    /**
     * Only primary triggers with content are prefetched, and only when downloads are allowed. A
     * blocked run sets a flag that onDownloadsAllowedAgain reads.
     */
    private fun prefetchInteractivityMedia() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (!PlayerConfig.downloadsAllowed(application)) {
                    interactivityPrefetchDeferred = true
                    Log.i(TAG, "interactivity prefetch waits — downloads not allowed now")
                    return@launch
                } else {
                    interactivityPrefetchDeferred = false
                }
                val campaigns = interactivityStore.all().mapNotNull { item ->
                    interactivityStore.primaryTrigger(item)
                        ?.takeIf { !it.content.isNullOrEmpty() }
                        ?.let { InteractivityCampaignMapper.toCampaign(item, it) }
                }
                // Nothing to fetch, so no download pass starts.
                if (campaigns.isEmpty()) return@launch
                val mediaList = DownloadHelper.getDownloadableMedia(campaigns, application)
                if (mediaList.isEmpty()) return@launch
                Log.i(TAG, "prefetching ${mediaList.size} interactivity file(s)")
                DownloadManagerHelper.enqueueDownloads(application, mediaList) { completed, total ->
                    Log.d(TAG, "interactivity prefetch: $completed/$total")
                }
            } catch (e: Exception) {
                Log.e(TAG, "interactivity prefetch failed: ${e.message}", e)
            }
        }
    }

    /**
     * invalidate runs before all(), so a newly received payload is read. An empty payload cancels
     * every schedule and skips the prefetch.
     */
    private fun refreshInteractivity() {
        interactivityStore.invalidate()
        val items = interactivityStore.all()
        if (items.isEmpty()) {
            interactivityScheduler.cancelAll()
            return
        }
        Log.i(TAG, "interactivity: ${items.size} item(s) configured")
        interactivityScheduler.reschedule()
        prefetchInteractivityMedia()
    }

    private fun registerReceiver() {
        // The flag is set before registering, so a second call cannot register twice.
        if (receiversRegistered) return
        receiversRegistered = true

        val filter = IntentFilter().apply {
            addAction(MQTT_MESSAGE_RECEIVED)
            addAction(MQTT_MESSAGE_RECEIVED_DELETE_PLAYER)
            addAction(DEVICE_DETAILS_CHANGED)
            addAction("com.brivatix.PLAY_ON_DEMAND")
            addAction("com.brivatix.STOP_ON_DEMAND")
            addAction("com.brivatix.INTERACTIVITY_RECEIVED")
            addAction("com.brivatix.REMOTE_KEY_PRESS")
            addAction("com.brivatix.SUPPRESS_KEY_TRIGGERS")
            addAction("com.brivatix.RUN_INTERACTIVITY")
            addAction("com.brivatix.ai.LOCAL_API_TRIGGER")
            addAction("com.brivatix.WEBAPP_STOP_CAMPAIGN")
            addAction("com.brivatix.TOUCH_INTERACTIVITY")
        }

        // App-internal actions go through LocalBroadcastManager; connectivity changes need a
        // receiver registered with the system.
        LocalBroadcastManager.getInstance(application).registerReceiver(appReceiver, filter)
        val connectivity = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        application.registerReceiver(networkReceiver, connectivity)
    }

    /**
     * Ends the interactivity on screen after its length. It is cancelled whenever another
     * interactivity starts or the state is reset.
     */
    private var interactivityEndJob: Job? = null

    // Re-downloads the web apps of the playlist in the background.
    private fun verifyWebAppUpdates(campaigns: List<Campaign>) {
        // When downloads are blocked, the refresh is held and onDownloadsAllowedAgain starts it
        // later.
        val mediaList = DownloadHelper.getWebApps(campaigns, application)
        if (mediaList.isEmpty()) return

        if (!PlayerConfig.downloadsAllowed(application)) {
            Log.i(TAG, "verifyWebAppUpdates: ${mediaList.size} web-app refresh(es) wait — downloads not allowed now")
            webAppRefreshDeferred = true
            return
        }
        webAppRefreshDeferred = false

        Log.i(TAG, "verifyWebAppUpdates: silently re-downloading ${mediaList.size} web-app(s)")

        viewModelScope.launch {
            try {
                // Runs on Main through viewModelScope; completion is only logged and changes no
                // screen state.
                DownloadManagerHelper.enqueueDownloads(
                    application,
                    mediaList,
                    true,
                ) { completed, total ->
                    Log.d(TAG, "Background webapp download: $completed/$total")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Background webapp download failed: ${e.message}", e)
            }
        }
    }

    /**
     * Resets all interactivity state, including the queue and the idle timer, but does not resume
     * playback; callers decide what shows next.
     */
    private fun cancelInteractivityTimeout() {
        interactivityEndJob?.cancel()
        interactivityEndJob = null
        interactivityQueue.clear()
        playingInteractivityId = null
        setKioskTriggerOnTop(false)
        playingActionIndex = 0
        interactivityScheduler.cancelIdleTimeout()
    }

    /**
     * Parses the duration in seconds and rounds it. "12.6" gives 13, while "0.5", "abc",
     * "Infinity" or a missing value all give the 30-second default.
     */
    private fun campaignSeconds(campaign: Campaign?): Int = campaign
        ?.campaign_settings?.duration
        ?.trim()?.toDoubleOrNull()
        ?.takeIf { it.isFinite() && it >= 1.0 }
        ?.let { round(it).toInt() }
        ?: DEFAULT_CAMPAIGN_SECONDS

    /**
     * Uses local time. At 23:30:00.000 this returns 1,800,000 ms. The result is never below 1,000
     * ms, and adding a day to DAY_OF_YEAR rolls over the year end.
     */
    private fun millisToMidnight(): Long {
        val now = Calendar.getInstance()
        val midnight = (now.clone() as Calendar).apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return (midnight.timeInMillis - now.timeInMillis).coerceAtLeast(1000L)
    }

    /**
     * The job reference is kept; armLoopBoundary checks isActive rather than null.
     */
    private fun cancelDuration() {
        durationJob?.cancel()
    }

    // Logs each new campaign download failure once, then restarts the signage.
    fun onDownloadPassComplete() {
        // Collects the distinct missing files of all campaigns and turns them into at most 10
        // distinct failure lines.
        try {
            val missing = mPlaylist.campaignList
                .flatMap { DownloadHelper.getDownloadableMedia(listOf(it), application) }
                .distinct()
            // Only lines that are new compared with the previous pass are logged. For example, {a,
            // b} followed by {b, c} logs only c.
            val lines = missing.map { DownloadFailureLine.campaign(it) }.distinct().take(10).toSet()
            (lines - lastDownloadFailures).forEach {
                logManager.addLog("player_logs", it, LogLevel.WARNING, "")
            }
            lastDownloadFailures = lines
        } catch (e: Exception) {
            Log.w(TAG, "download failure lines not built: ${e.message}")
        }

        // Runs even when the failure lines could not be built, so playback moves on after every
        // download pass.
        startSignage(afterDownloadPass = true)
    }

    /**
     * An empty string counts as no playlist, which matches the "" written when a playlist is
     * wiped.
     */
    fun hasCachedPlaylist(): Boolean = !mPref.getString("device.details.playlist").isNullOrEmpty()

    /**
     * Only checks that device details are stored, not the paired flag inside them.
     */
    fun isPaired(): Boolean = !mPref.getString("device.details").isNullOrEmpty()

    fun isShowingConnecting(): Boolean = _uiManager.value is UIManager.ConnectingScreen

    fun isShowingStopped(): Boolean = _uiManager.value is UIManager.StoppedScreen

    /**
     * Posted, so it can be called from any thread.
     */
    fun showConnectingScreen() {
        _uiManager.postValue(UIManager.ConnectingScreen)
    }

    /**
     * Checks that the interactivity exists and passes its restrictions, and logs each refusal;
     * activate then applies its own working-hours and kiosk gates.
     */
    fun triggerInteractivity(interactivityId: String, source: String = SOURCE_ON_DEMAND) {
        val interactivity = interactivityStore.byId(interactivityId)
        if (interactivity == null) {
            Log.w(TAG, "no interactivity with id '$interactivityId' in the cached payload")
            logManager.addLog(
                "player_logs",
                "Skipped $source trigger $interactivityId: not in this player's interactivity list",
                LogLevel.WARNING,
                "",
            )
            return
        }
        if (!interactivityStore.isAllowedNow(interactivity, currentPlayerTags())) {
            Log.i(TAG, "'${interactivity.name}' is gated off right now — ignoring $source")
            logManager.addLog(
                "player_logs",
                "Skipped $source trigger '${interactivity.name}' ($interactivityId): restrictions not met",
                LogLevel.WARNING,
                "",
            )
            return
        }
        activate(interactivity, source)
    }

    // Ends the interactivity or campaign on screen early; repeated calls within the debounce window are ignored.
    fun stopCurrentCampaignFromWebApp() {
        // Uses uptime. Calls at 10,000 and 11,500 ms: the second is ignored. A call at 12,100 ms
        // is accepted.
        val now = SystemClock.elapsedRealtime()
        if (now - lastWebAppStopAt < WEB_APP_STOP_DEBOUNCE_MS) {
            Log.w(TAG, "ignoring repeated stopCurrentCampaign() within ${WEB_APP_STOP_DEBOUNCE_MS}ms")
            return
        }
        lastWebAppStopAt = now
        // Posted to the main looper because the broadcast path and web apps may call from other
        // threads, and the work sets screen state.
        Handler(Looper.getMainLooper()).post {
            val interactivityId = playingInteractivityId
            if (interactivityId != null) {
                Log.i(TAG, "web app ended interactivity $interactivityId early")
                logManager.addLog(
                    "player_logs",
                    "Web app ended interactivity $interactivityId early (stopCurrentCampaign)",
                    LogLevel.INFO,
                    "",
                )
                interactivityEndJob?.cancel()
                // Goes to the interactivity's next action, or back to normal playback after the
                // last one.
                onInteractivityFinished(interactivityId)
                return@post
            }
            Log.i(TAG, "web app ended campaign $currentPlayingCampaignId early")
            logManager.addLog(
                "player_logs",
                "Web app ended campaign ${currentPlayingCampaignId ?: "?"} early (stopCurrentCampaign)",
                LogLevel.INFO,
                "",
            )
            // The rotation timer is cancelled so it does not skip the campaign shown next.
            cancelDuration()
            displayNextCampaign()
        }
    }

    /**
     * Undoes startSession: listeners, runtime, timers, receivers and scheduler registrations. Each
     * unregister is guarded, because a session that never started has nothing registered.
     */
    override fun onCleared() {
        super.onCleared()
        KioskCoverage.removeListener(kioskCoverageListener)
        configRuntime.stop()
        cancelDuration()
        cancelInteractivityTimeout()
        interactivityScheduler.cancelAll()
        // Reset so a new session could register again.
        receiversRegistered = false
        try {
            LocalBroadcastManager.getInstance(application).unregisterReceiver(appReceiver)
        } catch (e: Exception) {
            // ignored
        }
        try {
            application.unregisterReceiver(networkReceiver)
        } catch (e: Exception) {
            // ignored
        }
        try {
            campaignScheduler.removeValidityChangeListener(validityListener)
            campaignScheduler.unregisterAllCampaigns()
            campaignScheduler.stopMonitoring()
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up campaign scheduler: ${e.message}", e)
        }
    }

    // Identifies how the screen is paired; a change restarts the signage.
    private fun routingOf(model: PlayerModel): String =
        listOf(model.paired, model.action ?: "", model.reason ?: "", model.player_code).joinToString("|")

    /**
     * Null and blank reasons share one text, and both spellings of the licence reason map to the
     * same message. Unknown codes are quoted as they are.
     */
    private fun stopReasonText(reason: String?): String = when (reason?.trim()?.lowercase()) {
        null -> "no reason was given."
        "licence_removed" -> "this screen's licence was removed."
        "license_removed" -> "this screen's licence was removed."
        "org_inactive" -> "the account is suspended."
        "" -> "no reason was given."
        "org_suspended" -> "the provider account needs attention."
        "org_expired" -> "the account's subscription has expired."
        "demo_expired" -> "the account's free trial has ended."
        else -> "reason \"$reason\"."
    }

    /**
     * Set by each startSignage pass. While true, rotation shows only fully downloaded campaigns,
     * and the runtime's downloads-allowed callback reruns startSignage.
     */
    @Volatile
    private var downloadsDeferred = false

    /**
     * Set when a prefetch found downloads blocked; onDownloadsAllowedAgain retries the prefetch.
     */
    @Volatile
    private var interactivityPrefetchDeferred = false

    /**
     * Set when a web-app refresh found downloads blocked; onDownloadsAllowedAgain retries it.
     */
    @Volatile
    private var webAppRefreshDeferred = false

    /**
     * Uptime of the last accepted web-app stop. At 0, the first call passes once the device has
     * been up for 2 seconds.
     */
    @Volatile
    private var lastWebAppStopAt = 0L

    /**
     * Uptime until which key triggers are ignored; 0 means none are muted.
     */
    @Volatile
    private var suppressKeyTriggersUntil = 0L

    /**
     * Null until a startSignage pass gets past the stop check; onDeviceDetailsChanged compares
     * against it.
     */
    private var lastRouting: String? = null

    /**
     * Failure lines of the previous download pass, used so only new failures are logged.
     */
    private var lastDownloadFailures: Set<String> = emptySet()

    // Checks available memory periodically and restarts the decoder when it runs low.
    private val codecMemoryWatch = viewModelScope.launch(Dispatchers.IO) {
        // Starts when the view model is built and checks every 15 seconds until the scope is
        // cancelled.
        while (isActive) {
            delay(15_000L)
            val avail = CodecMemoryGuard.memAvailableKb()
            // Nothing happens unless the guard reports memory pressure for this reading.
            if (!CodecMemoryGuard.check(avail)) continue
            // The rotation timer covers everything but a single static
            // campaign; critical pressure restarts right away.
            val rotationWatching = durationJob?.isActive == true
            // The reading is in kB, so below 400,000 kB counts as critical.
            val critical = avail != null && avail < 400_000L
            // A campaign must be on screen. The restart happens when no rotation timer will soon
            // replace the campaign, or at once under critical pressure; for example, a single
            // static campaign with no timer restarts at the first positive check.
            if (currentPlayingCampaignId != null && (!rotationWatching || critical)) {
                withContext(Dispatchers.Main) {
                    cancelDuration()
                    displayNextCampaign()
                }
            }
        }
    }

    // Set while a decoder restart is in progress.
    var codecRestartRunning = false

    /**
     * Maps an activation source to the playback reason in DisplayMedia; the timeout source and any
     * unknown value give "trigger".
     */
    private fun playbackReasonFor(source: String): String = when (source) {
        SOURCE_KEY_PRESS, SOURCE_TOUCH, SOURCE_QUEUE -> "interactivity"
        SOURCE_LOCAL_API -> "api"
        SOURCE_ON_DEMAND -> "on_demand"
        else -> "trigger"
    }

    companion object {
        /**
         * Slot length in seconds when a campaign's duration is missing or invalid.
         */
        private const val DEFAULT_CAMPAIGN_SECONDS = 30
        /**
         * Broadcast action handled by AppReceiver to apply changed device details.
         */
        const val DEVICE_DETAILS_CHANGED: String = "device.details.changed"
        private const val MODE_PLAY = "play"
        /**
         * Modes are compared after trimming and lowercasing.
         */
        private const val MODE_PLAY_QUEUE = "playqueue"
        private const val MODE_QUEUE = "queue"
        /**
         * Broadcast actions from the MQTT side, registered in registerReceiver.
         */
        const val MQTT_MESSAGE_RECEIVED: String = "mqtt.message.received"
        const val MQTT_MESSAGE_RECEIVED_DELETE_PLAYER: String = "mqtt.message.received.delete.player"

        // How long remote typing keeps key triggers quiet.
        private const val REMOTE_TYPING_SUPPRESSION_MS = 5_000L

        /**
         * The source strings also decide log wording and the playback reason.
         */
        private const val SOURCE_KEY_PRESS = "key_press"
        private const val SOURCE_LOCAL_API = "local_api"
        private const val SOURCE_ON_DEMAND = "on_demand"
        private const val SOURCE_QUEUE = "queue"
        private const val SOURCE_TIMEOUT = "interactivity_timeout"
        private const val SOURCE_TOUCH = "touch_region"
        private const val TAG = "PlayerViewModel"
        /**
         * Trigger types are compared after trimming and lowercasing.
         */
        private const val TRIGGER_ENQUEUE = "enqueue"
        private const val TRIGGER_ENQUEUE_AND_PLAY = "enqueue_and_play"
        private const val TRIGGER_PLAY = "play"
        private const val TRIGGER_STOP = "stop"
        /**
         * Minimum gap between two accepted web-app stop requests.
         */
        private const val WEB_APP_STOP_DEBOUNCE_MS = 2_000L
    }
}
