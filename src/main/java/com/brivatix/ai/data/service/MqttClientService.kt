/*
 * The player's link to its back end, run as a foreground service. It asks the back end for the
 * player's record (`player/connection`) and stores it where the app reads it (device.details and
 * device.details.code), polling while the screen waits to be paired. It keeps one MQTT connection
 * on the player's topic (its code) and dispatches what arrives: playlists, deletes, on-demand and
 * interactivity commands go to the player screen as local broadcasts; kiosk, plugin, attribute,
 * update and recovery commands go to their own parts; input and remote-view commands run here.
 * It also publishes presence, logs, state and reports, and runs the MQTT watchdog.
 */
package com.brivatix.ai.data.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.brivatix.ai.PlayerInformation
import com.brivatix.ai.ResourceUsageCollector
import com.brivatix.ai.data.ShellExecutor
import com.brivatix.ai.data.appsdk.AppSdkController
import com.brivatix.ai.data.appsdk.PluginRunner
import com.brivatix.ai.data.diagnostics.ConnectivityHistory
import com.brivatix.ai.data.interactivity.LocalApiServer
import com.brivatix.ai.data.kiosk.KioskCampaignManager
import com.brivatix.ai.data.mqtt.InputAction
import com.brivatix.ai.data.mqtt.MqttClientHelper
import com.brivatix.ai.data.mqtt.MqttLossLog
import com.brivatix.ai.data.mqtt.MqttMessageManager
import com.brivatix.ai.data.mqtt.MqttRecoveryPolicy
import com.brivatix.ai.data.mqtt.PairingAnnounce
import com.brivatix.ai.data.mqtt.PlaylistReplay
import com.brivatix.ai.data.mqtt.PresenceStatus
import com.brivatix.ai.data.nowplaying.NowPlaying
import com.brivatix.ai.data.nowplaying.NowPlayingReporter
import com.brivatix.ai.data.nowplaying.PlaybackAnnouncer
import com.brivatix.ai.data.projection.MediaProjectionApi
import com.brivatix.ai.data.remote.RemoteControl
import com.brivatix.ai.data.remote.RemoteCrypto
import com.brivatix.ai.data.remote.RemoteRecovery
import com.brivatix.ai.data.repository.Repository
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.data.screencapture.RemoteViewMode
import com.brivatix.ai.data.settings.AppUpdater
import com.brivatix.ai.data.settings.ConfigurationReport
import com.brivatix.ai.data.settings.PlayerConfig
import com.brivatix.ai.data.state.ContentSyncAck
import com.brivatix.ai.data.state.HeldPlaylist
import com.brivatix.ai.data.state.PlayerStateStore
import com.brivatix.ai.domain.PlayerModel
import com.brivatix.ai.domain.Setting
import com.brivatix.ai.ui.player.PlayerViewModel
import com.brivatix.ai.utils.LogLevel
import com.brivatix.ai.utils.LogQueueManager
import com.brivatix.ai.utils.RootUtil
import com.brivatix.ai.utils.Utils

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import retrofit2.Response

@AndroidEntryPoint(Service::class)
class MqttClientService : Hilt_MqttClientService() {

    @Inject lateinit var mqttClientHelper: MqttClientHelper
    @Inject lateinit var mPref: SharedPrefsHelper
    @Inject lateinit var logManager: LogQueueManager
    @Inject lateinit var kioskManager: KioskCampaignManager
    @Inject lateinit var pluginRunner: PluginRunner
    @Inject lateinit var appSdkController: AppSdkController
    @Inject lateinit var nowPlayingReporter: NowPlayingReporter
    @Inject lateinit var playbackAnnouncer: PlaybackAnnouncer

    val TAG = "MqttClientService"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val remoteControl: RemoteControl by lazy { RemoteControl(this, mqttClientHelper) { playerCode() } }
    val screenCaptureManager: ScreenCaptureManager by lazy { ScreenCaptureManager(cacheDir) { remoteControl.mode } }
    private val messages: MqttMessageManager by lazy { MqttMessageManager(this) }
    private val identity: RemoteCrypto by lazy { RemoteCrypto(this) }
    private val usageCollector: ResourceUsageCollector by lazy { ResourceUsageCollector(this) }

    /** The running remote-view capture, if any. */
    var remoteViewJob: Job? = null
    /** Screen capture granted by the user (extras `data` and `result_code`). */
    var mediaProjectionApi: MediaProjectionApi? = null
    /** A consent token serves one projection only. */
    var projectionTokenUsed: Boolean = false
    /** Set once root capture failed; remote view then uses MediaProjection. */
    var rootCaptureFailed: Boolean = false

    @Volatile internal var rooted = false
    /** The running proof screenshot schedule, if any. */
    private var proofScheduleJob: Job? = null
    private var connectionJob: Job? = null
    private var watchdogJob: Job? = null
    /** The code the MQTT connection was made for. */
    private var connectedCode: String? = null
    @Volatile private var connectedAt = 0L
    private var stuckRestarts = 0
    private val lossDeduper = MqttLossLog.Deduper()
    @Volatile private var lastCapabilities: String? = null
    /** A settings report made while MQTT was down (settings apply before the link is up); sent on connecting. */
    @Volatile private var unsentConfigurationResult: JSONObject? = null

    private val localReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val code = playerCode()
            when (intent?.action) {
                // A deferred content apply finished (or failed): acknowledge the pushes it covered.
                ContentSyncAck.ACTION_CONTENT_APPLIED -> {
                    val error = intent.getStringExtra(ContentSyncAck.EXTRA_ERROR)
                    publishAll(code, ContentSyncAck.drain(error))
                }
                PlayerStateStore.ACTION_PLAYER_STATE_CHANGED -> scope.launch(Dispatchers.IO) {
                    publish(code, PlayerInformation(this@MqttClientService).collectPlayerState())
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        startInForeground(false)
        // Hooked first thing, so the player screen's first configuration report is not lost.
        PlayerConfig.onApplied = MqttClientServicePublishConfiguration(this)
        PlayerConfig.onUpdate = MqttClientServiceReportConfiguration(this)
        LocalBroadcastManager.getInstance(this).registerReceiver(
            localReceiver,
            IntentFilter().apply {
                addAction(ContentSyncAck.ACTION_CONTENT_APPLIED)
                addAction(PlayerStateStore.ACTION_PLAYER_STATE_CHANGED)
            },
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        isRunning = true
        startInForeground(mediaProjectionApi != null)
        // Capture consent from PlayerActivity.
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>("data")
        val resultCode = intent?.getIntExtra("result_code", 0) ?: 0
        if (data != null) {
            Log.i(TAG, "screen capture consent received")
            startInForeground(true)
            mediaProjectionApi = try {
                MediaProjectionApi(this, data, resultCode)
            } catch (e: Exception) {
                Log.e(TAG, "could not take the capture consent", e)
                null
            }
            projectionTokenUsed = false
            mediaProjectionApiPermissions = mediaProjectionApi != null
            // A remote view that was waiting for consent starts now.
            if (rootCaptureFailed && remoteControl.streamId != null) requestProjectionFallback()
        }
        if (intent?.getBooleanExtra("just_start", false) == true) Log.i(TAG, "started at boot / after update")
        startPlayerConnection()
        return START_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver)
        remoteViewJob?.cancel()
        if (remoteControl.streamId != null) remoteControl.stop("service_stopped")
        PlayerConfig.onApplied = null
        PlayerConfig.onUpdate = null
        LocalApiServer.stop()
        // The broker drops the Will on a clean disconnect: the offline status goes out first.
        connectedCode?.let { mqttClientHelper.publish("$it/player_status", mqttClientHelper.offlineWill) }
        mqttClientHelper.disconnect({}, {})
        scope.cancel()
        super.onDestroy()
    }

    private fun startInForeground(projection: Boolean) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Player connection", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID)
            else @Suppress("DEPRECATION") Notification.Builder(this))
            .setContentTitle("BrivaTix player")
            .setContentText("Connected to the BrivaTix server")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val type = if (projection) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                startForeground(NOTIFICATION_ID, notification, type)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            Log.e(TAG, "could not enter the foreground", e)
        }
    }

    // ---- Player record and connection -----------------------------------------------------

    fun playerCode(): String = mPref.getString(SharedPrefsHelper.PREF_DEVICE_CODE).orEmpty()

    private fun storedModel(): PlayerModel? = runCatching {
        Gson().fromJson(mPref.getString(SharedPrefsHelper.PREF_DEVICE_DETAILS), PlayerModel::class.java)
    }.getOrNull()

    private fun hasDeviceData(model: PlayerModel?): Boolean = model != null && model.paired && model.data != null

    /**
     * Fetches the player record, connects MQTT on its code, and keeps asking every
     * [PairingAnnounce.INTERVAL_MS] while the screen waits to be paired.
     */
    private fun startPlayerConnection() {
        if (connectionJob?.isActive == true) return
        connectionJob = scope.launch {
            if (watchdogJob == null) startOnce()
            while (isActive) {
                val raw = withContext(Dispatchers.IO) {
                    runCatching { fetchRawResponse() }.onFailure { Log.w(TAG, "player/connection failed: ${it.message}") }.getOrNull()
                }
                if (raw != null) applyDetails(raw)
                val code = playerCode()
                if (code.isNotBlank() && code != connectedCode) connectMqtt(code)
                val model = storedModel()
                if (code.isNotBlank() && !PairingAnnounce.awaitingPairing(hasDeviceData(model), model?.action)) break
                delay(PairingAnnounce.INTERVAL_MS)
            }
        }
    }

    /** Work done once per service start: hooks, restored parts and the watchdog. */
    private suspend fun startOnce() {
        rooted = withContext(Dispatchers.IO) { RootUtil.requestRoot() }
        LocalApiServer.attributes = appSdkController
        LocalApiServer.start(applicationContext)
        pluginRunner.restore()
        kioskManager.restore()
        watchdogJob = scope.launch { watchdog() }
    }

    /** Stores the record the back end returned and tells the player screen when it changed. */
    private fun applyDetails(raw: String) {
        val model = runCatching { Gson().fromJson(raw, PlayerModel::class.java) }.getOrNull()
        val code = model?.player_code
        if (code.isNullOrBlank()) {
            Log.w(TAG, "player/connection answered without a player code")
            return
        }
        val previousRaw = mPref.getString(SharedPrefsHelper.PREF_DEVICE_DETAILS).orEmpty()
        val wasPaired = hasDeviceData(storedModel())
        mPref.putString(SharedPrefsHelper.PREF_DEVICE_CODE, code)
        mPref.putString(SharedPrefsHelper.PREF_DEVICE_DETAILS, raw)
        // A new pairing: a delete recorded for the previous one no longer applies.
        if (!wasPaired && hasDeviceData(model)) mPref.putBoolean(PairingAnnounce.PREF_DELETED_SINCE_PAIRED, false)
        if (previousRaw != raw) messages.broadcast(PlayerViewModel.DEVICE_DETAILS_CHANGED)
    }

    /** Fetches the record again (setup changed, player stopped or deleted). */
    private fun refreshDetails() = startPlayerConnection()

    fun createRequestBody(): RequestBody {
        val info = PlayerInformation(this).collectPlayerInformation()
        val code = playerCode()
        if (code.isNotBlank()) info.put("player_code", code)
        return info.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
    }

    suspend fun sendPlayerInformationRequest(body: RequestBody): Response<JsonObject>? = withContext(Dispatchers.IO) {
        try {
            val response = Repository.apiService.sendPlayerInformation(body).execute()
            if (!response.isSuccessful) Log.w(TAG, "player/connection answered ${response.code()}")
            if (response.isSuccessful) response else null
        } catch (e: Exception) {
            Log.w(TAG, "player/connection unreachable: ${e.message}")
            null
        }
    }

    private fun connectMqtt(code: String) {
        connectedCode = code
        mqttClientHelper.connect(
            onConnected = { onConnected(code) },
            onConnectionLost = { cause -> onConnectionLost(cause) },
            onMessageReceived = { topic, message -> onMessage(topic, message) },
            topic = code,
        )
        kioskManager.start(code)
    }

    private fun onConnected(code: String) {
        connectedAt = SystemClock.elapsedRealtime()
        mqttClientHelper.subscribe(
            code,
            { Log.i(TAG, "subscribed to $code") },
            { logManager.addLog("player_logs", "Could not subscribe to the player topic", LogLevel.ERROR, "") },
        )
        reportConfiguration(PlayerConfig.current)
        unsentConfigurationResult?.let { unsentConfigurationResult = null; publish(code, it) }
        scope.launch(Dispatchers.IO) {
            // The IP lookup runs here, off the main thread, so the details carry its fix.
            val info = PlayerInformation(this@MqttClientService).apply { refreshIpGeolocation() }
            publish(code, info.collectPlayerInformation())
            publish(code, info.collectPlayerState())
            publishUsage(code)
            publishOtaStatus(code)
            flushIncidents(code)
            ConnectivityHistory.flush(code, mqttClientHelper)
        }
    }

    private fun onConnectionLost(cause: Any?) {
        val error = cause as? Throwable
        val since = if (connectedAt > 0L) SystemClock.elapsedRealtime() - connectedAt else null
        val message = MqttLossLog.message(error)
        if (lossDeduper.shouldLog(message, SystemClock.elapsedRealtime())) {
            logManager.addLog("player_logs", message, MqttLossLog.level(error, since), "")
        }
    }

    /** Recovery, presence, log and report duties, every [MqttRecoveryPolicy.TICK_MS]. */
    private suspend fun watchdog() {
        var ticks = 0L
        var lastBeat = 0L
        while (scope.isActive) {
            delay(MqttRecoveryPolicy.TICK_MS)
            ticks++
            val now = SystemClock.elapsedRealtime()
            if (MqttRecoveryPolicy.connectIsStuck(now, mqttClientHelper.connectingSince())) {
                stuckRestarts++
                mqttClientHelper.restartStuckConnect()
                val lastRestart = mPref.getString(PREF_LAST_DEVICE_RESTART).orEmpty().toLongOrNull()
                if (stuckRestarts > 1 && rooted &&
                    MqttRecoveryPolicy.restartDue(now, lastRestart?.let { System.currentTimeMillis() - it })
                ) {
                    mPref.putString(PREF_LAST_DEVICE_RESTART, System.currentTimeMillis().toString())
                    logManager.addLog("player_logs", "MQTT connection stuck; restarting the device", LogLevel.WARNING, "")
                    withContext(Dispatchers.IO) { RemoteRecovery.execute(applicationContext, "reboot_device", rooted) }
                }
            } else if (mqttClientHelper.isConnected) {
                stuckRestarts = 0
            }
            val code = playerCode()
            if (code.isBlank() || !mqttClientHelper.isConnected) continue
            if (now - lastBeat >= PresenceStatus.BEAT_MS) {
                lastBeat = now
                mqttClientHelper.publish("$code/player_status", mqttClientHelper.onlineStatus())
            }
            withContext(Dispatchers.IO) {
                logManager.retrieveLogs().forEach { publish(code, JSONObject(Gson().toJson(it))) }
                flushIncidents(code)
                ConnectivityHistory.flush(code, mqttClientHelper)
                if (ticks % USAGE_EVERY_TICKS == 0L) publishUsage(code)
            }
        }
    }

    // ---- Publishing -----------------------------------------------------------------------

    private fun publish(code: String, json: JSONObject) {
        if (code.isBlank()) return
        mqttClientHelper.publish(code, json.toString())
    }

    private fun publishAll(code: String, messages: List<JSONObject>) = messages.forEach { publish(code, it) }

    /** The resource usage report, marked as this player's own like its other reports. */
    private fun publishUsage(code: String) =
        publish(code, JSONObject(usageCollector.collectUsageJson(applicationContext, mqttClientHelper)).put("sender", "android"))

    fun publishPlayerLog(topic: String, msg: String, level: LogLevel) {
        publish(
            topic,
            JSONObject()
                .put("action", "player_logs")
                .put("log", msg)
                .put("name", "")
                .put("type", level.name)
                .put("date_time", logManager.getCurrentDateTime())
                .put("sender", "android"),
        )
    }

    /** What the device achieved with a configuration (PlayerConfig.onApplied). */
    fun publishConfigurationResult(setting: Setting, facts: ConfigurationReport.Facts) {
        val report = ConfigurationReport.applied(setting, Utils.isFireTVDevice(this), rooted, facts) ?: return
        if (!mqttClientHelper.isConnected) unsentConfigurationResult = report
        else publish(playerCode(), report)
    }

    /** What this device can accept, sent with each configuration it applies (PlayerConfig.onUpdate). */
    fun reportConfiguration(setting: Setting) {
        // Applied settings that enable app updates start the release check (it runs one at a time).
        if (setting.apply_app_updates == true) scope.launch { AppUpdater.checkAndInstall(applicationContext) }
        val capabilities = ConfigurationReport.capabilities(Utils.isFireTVDevice(this), rooted)
            .put("action", "player_capabilities")
            .put("sender", "android")
        setting.configuration_revision?.let { capabilities.put("revision", it) }
        // The settings are applied again on every playlist change; an unchanged report is not resent.
        val text = capabilities.toString()
        if (text == lastCapabilities || !mqttClientHelper.isConnected) return
        lastCapabilities = text
        publish(playerCode(), capabilities)
    }

    private fun publishOtaStatus(code: String) {
        runCatching {
            publish(code, AppUpdater.report(this, code, rooted, identity).put("action", "android_ota_v1").put("sender", "android"))
        }.onFailure { Log.w(TAG, "OTA status not sent: ${it.message}") }
    }

    // ---- Incoming messages ----------------------------------------------------------------

    private fun onMessage(topic: String, message: String) {
        try {
            when {
                topic.endsWith("/remote/v2/command") -> onRemoteCommand(message)
                topic.endsWith("/plugins") -> pluginRunner.onPublish(JSONObject(message))
                topic.endsWith("/attrs") -> appSdkController.onAttributesMessage(JSONObject(message))
                topic.endsWith("/kiosk") -> kioskManager.handleMessage(message)
                else -> onCommand(JSONObject(message), message)
            }
        } catch (e: Exception) {
            Log.e(TAG, "could not handle a message on $topic", e)
        }
    }

    private fun onCommand(json: JSONObject, raw: String) {
        val action = json.optString("action")
        val code = playerCode()
        val data = json.optJSONObject("data") ?: json
        Log.i(TAG, "command '$action'")
        when (action) {
            ContentSyncAck.PUBLISH_CAMPAIGN -> onPlaylist(json, raw)
            "action_delete" -> {
                val model = storedModel()
                val deleted = mPref.getBoolean(PairingAnnounce.PREF_DELETED_SINCE_PAIRED)
                if (PairingAnnounce.applyDelete(deleted, hasDeviceData(model))) {
                    mPref.putBoolean(PairingAnnounce.PREF_DELETED_SINCE_PAIRED, true)
                    messages.deletePlaylist()
                    refreshDetails()
                }
            }
            PairingAnnounce.STOP_ACTION, "action_setup_player" -> refreshDetails()
            "play_on_demand" -> messages.sendLocal(
                Intent("com.brivatix.PLAY_ON_DEMAND")
                    .putExtra("campaign_id", data.optString("campaign_id"))
                    .putExtra("repeat", data.optInt("repeat", 1))
                    .putExtra("mode", data.optString("mode", "play")),
            )
            "stop_on_demand" -> messages.sendLocal(Intent("com.brivatix.STOP_ON_DEMAND"))
            "run_interactivity" -> InputAction.getInteractivityId(json)?.let {
                messages.sendLocal(Intent("com.brivatix.RUN_INTERACTIVITY").putExtra("interactivity_id", it))
            }
            "create_interactivity" -> {
                val payload = if (json.has("interactivity")) json else data
                mPref.putString(SharedPrefsHelper.PREF_DEVICE_INTERACTIVITY, payload.toString())
                messages.sendLocal(Intent("com.brivatix.INTERACTIVITY_RECEIVED"))
            }
            "action_send_logs" -> scope.launch(Dispatchers.IO) { uploadDiagnosticLog(code) }
            "android_ota_v1" -> scope.launch(Dispatchers.IO) {
                AppUpdater.receive(applicationContext, json, code, identity) { publishOtaStatus(code) }
            }
            PluginRunner.ACTION_PUBLISH -> pluginRunner.onPublish(json)
            "publish_kiosk_campaign", "kiosk_schedule", "clear_kiosk_campaign" -> kioskManager.handleMessage(raw)
            NowPlaying.ACTION_REQUEST -> {
                nowPlayingReporter.republish()
                playbackAnnouncer.reannounce()
            }
            "restart_player", "resume_player", "reboot_device" -> recover(action)
            else -> onInput(InputAction.fromString(action), json)
        }
        // Pushes acknowledged as soon as they arrive.
        if (action in ContentSyncAck.ACK_ON_RECEIPT) publish(code, ContentSyncAck.build(json))
    }

    private fun onPlaylist(json: JSONObject, raw: String) {
        val code = playerCode()
        ContentSyncAck.expect(json)
        PlayerStateStore(this).onPlaylistReceived(raw)
        val data = json.optJSONObject("data") ?: JSONObject()
        val held = mPref.getString(HeldPlaylist.PREF_HELD_PLAYLIST).orEmpty().isNotEmpty()
        val same = PlaylistReplay.samePlaylist(mPref.getString(SharedPrefsHelper.PREF_DEVICE_PLAYLIST), data)
        // The same playlist again (a retained re-delivery, say) is not applied twice.
        // Nothing is being published here while a push is handled; the screen is complete when
        // every file of the stored playlist is on disk.
        val stored = mPref.getString(SharedPrefsHelper.PREF_DEVICE_PLAYLIST).orEmpty()
        if (PlaylistReplay.skipUnchanged(false, held, same) { messages.pendingMedia(stored) == 0 }) {
            Log.i(TAG, "playlist unchanged — not applied again")
            ContentSyncAck.unchanged()?.let { publish(code, it) }
            return
        }
        publishAll(code, messages.applyPlaylist(raw))
    }

    private fun onRemoteCommand(message: String) {
        val command = remoteControl.readCommand(message)
        when (val action = command.optString("action")) {
            "key_press" -> command.optString("key").takeIf { it.isNotEmpty() }?.let {
                messages.sendLocal(Intent("com.brivatix.REMOTE_KEY_PRESS").putExtra("key", it))
            }
            "restart_player", "resume_player", "reboot_device" -> recover(action)
            else -> onInput(InputAction.fromString(action), command)
        }
    }

    private fun onInput(action: InputAction, json: JSONObject) {
        val data = json.optJSONObject("data") ?: json
        when (action) {
            InputAction.PRESS_BACK, InputAction.PRESS_HOME, InputAction.SCREEN_ROTATE -> shell(action.command)
            InputAction.ACTION_REBOOT ->
                // A retained reboot would reboot the device again on every connect.
                if (!json.optBoolean("_retained")) shell(action.command)
            InputAction.CLICK -> shell(InputAction.getClick(data))
            InputAction.SCROLL -> shell(InputAction.getScroll(data))
            InputAction.SEND_TEXT -> {
                messages.sendLocal(Intent("com.brivatix.SUPPRESS_KEY_TRIGGERS"))
                shell(InputAction.getText(data))
            }
            InputAction.START_REMOTE_VIEW -> startRemoteView(json)
            InputAction.STOP_REMOTE_VIEW -> stopRemoteView("stopped_by_viewer")
            InputAction.HIGH_RES -> remoteControl.mode = RemoteViewMode.HIGH
            InputAction.LOW_RES -> remoteControl.mode = RemoteViewMode.LOW
            InputAction.CAPTURE_PROOF_SCREENSHOT -> scope.launch { uploadProofScreenshot("requested") }
            InputAction.PROOF_SCREENSHOT_SCHEDULE -> {
                // A new schedule replaces the running one; an interval of 0 only stops it.
                proofScheduleJob?.cancel()
                val minutes = data.optInt("interval")
                proofScheduleJob = if (minutes > 0) scope.launch { proofScreenshotSchedule(minutes, data) } else null
            }
            else -> Log.w(TAG, "unhandled command '${json.optString("action")}'")
        }
    }

    private fun shell(command: String?) {
        if (command.isNullOrEmpty()) return
        scope.launch(Dispatchers.IO) {
            if (!ShellExecutor.run(command)) Log.w(TAG, "shell command failed (no root?)")
        }
    }

    private fun recover(action: String) {
        scope.launch(Dispatchers.IO) {
            val status = RemoteRecovery.execute(applicationContext, action, rooted)
            publish(
                playerCode(),
                JSONObject().put("action", "recovery_status").put("command", action)
                    .put("status", status).put("sender", "android"),
            )
        }
    }

    // ---- Remote view ----------------------------------------------------------------------

    private fun startRemoteView(command: JSONObject) {
        remoteViewJob?.cancel()
        try {
            remoteControl.open(command)
        } catch (e: Exception) {
            Log.e(TAG, "remote view refused: the session key could not be opened", e)
            remoteControl.stop("invalid_session_key")
            return
        }
        val projection = mediaProjectionApi
        remoteViewJob = scope.launch {
            announceRemoteControl()
            if (rooted && !rootCaptureFailed) {
                screenCaptureManager.rootFrames(FRAME_INTERVAL_MS) { reason -> fallBackToProjection(reason) }
                    .collect(MqttClientServiceFrameCollector(this@MqttClientService))
            } else if (projection != null && !projectionTokenUsed) {
                collectProjection(projection)
            } else {
                requestProjectionFallback()
            }
        }
    }

    private suspend fun collectProjection(api: MediaProjectionApi) {
        projectionTokenUsed = true
        screenCaptureManager.projectionFrames(api) { clearMediaProjection() }
            .collect(MqttClientServiceFrameCollector(this))
    }

    /** Continues remote view with MediaProjection, or says consent is needed. */
    fun requestProjectionFallback() {
        val api = mediaProjectionApi
        if (api != null && !projectionTokenUsed) {
            remoteViewJob = scope.launch { collectProjection(api) }
            return
        }
        mediaProjectionApiPermissions = false
        logManager.addLog("player_logs", "Remote view needs Android screen capture permission on the player", LogLevel.WARNING, "")
        remoteControl.stop("capture_permission_required")
    }

    private fun stopRemoteView(reason: String) {
        remoteViewJob?.cancel()
        remoteViewJob = null
        remoteControl.stop(reason)
    }

    companion object {
        private const val CHANNEL_ID = "brivatix_player_connection"
        private const val NOTIFICATION_ID = 4101
        private const val FRAME_INTERVAL_MS = 500L
        /** Resource usage goes out on connecting and every 10 ticks (5 minutes). */
        private const val USAGE_EVERY_TICKS = 10L
        private const val PREF_LAST_DEVICE_RESTART = "mqtt.recovery.last_device_restart"

        @Volatile @JvmStatic var isRunning: Boolean = false

        /** Set once the user granted screen capture, so it is not asked for again. */
        @Volatile @JvmStatic var mediaProjectionApiPermissions: Boolean = false

        /** Whether this app's accessibility service is enabled in the system settings. */
        @JvmStatic
        fun isAccessibilityServiceEnabled(context: Context): Boolean {
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            return enabled.split(':').any { it.startsWith(context.packageName + "/", ignoreCase = true) }
        }
    }
}
