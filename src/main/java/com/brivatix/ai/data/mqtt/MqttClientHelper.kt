/*
 * Wraps one MQTT client that keeps a player connected to a fixed broker, publishes its presence
 * and status, and routes incoming commands to a caller-supplied handler. connect stores the
 * caller's callbacks and hands them to connectInternal, which swaps in a fresh client, arms an
 * offline Will, installs the message and connection callbacks and starts an asynchronous connect.
 * Failed connects are retried on the main-looper handler with growing delays, and each attempt is
 * numbered so late answers from replaced attempts are dropped. The publish, subscribe and frame
 * methods only act while isConnected is true and the client exists, and they feed the success and
 * failure counters behind mqttStats.
 */
package com.brivatix.ai.data.mqtt

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.brivatix.ai.data.diagnostics.ConnectivityHistory
import com.brivatix.ai.utils.TlsCompat
import com.somsakelect.android.mqtt.MqttAndroidClient

import java.net.URI
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import javax.inject.Inject
import javax.inject.Singleton

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

/**
 * Meant to be one shared instance, so every caller works on the same client, subscription set,
 * counters and retry handler.
 */
@Singleton
class MqttClientHelper @Inject constructor(private val context: Context) {
    companion object {
        private const val TAG = "MqttClientHelper"

        /**
         * Used both as the server URI and to pick the TLS socket factory, whose host name is read
         * from it with URI.
         */
        private const val BROKER_URL = "wss://broker.example/mqtt"

        /**
         * Actions whose retained deliveries are still passed on to the
         * message handler, flagged with `_retained` so it can tell them
         * apart from live ones.
         */
        private val RETAINED_TAGGED_ACTIONS = setOf(
                                               "action_reboot",
                               "publish_campaign",
                               "action_delete",
        )
    }

    /**
     * Replaced on every connect attempt by connectInternal and set to null by closeClient, so
     * callers must not keep a reference across connects.
     */
    private var client: MqttAndroidClient? = null
    private var connectOptions: MqttConnectOptions? = null
    /**
     * Holds only the base topics passed to subscribe, not the derived suffix topics, and entries
     * are removed only by a successful unsubscribe.
     */
    private val subscribedTopics: MutableSet<String> = mutableSetOf()
    /**
     * Wall-clock start used as the denominator of the connected-time percentage.
     */
    private val appStartTime = System.currentTimeMillis()

    /**
     * Value of the `session` field in the presence payloads (see [PresenceStatus]).
     * Renewed each time the Will is armed.
     */
    @Volatile
    private var session: String = PresenceStatus.newSession()

    /**
     * Set true only in connectComplete and false on connection loss, closeClient and a successful
     * disconnect. It gates every publish and subscribe.
     */
    var isConnected = false
        private set
    /**
     * Holds an elapsedRealtime value, so it is unaffected by wall-clock changes. It is written
     * from connect callbacks and read by connectingSince(), hence volatile.
     */
    @Volatile
    private var connectingSince: Long? = null
    /**
     * Counts scheduled retries of the connect attempt. It selects the backoff delay and is reset
     * by connectComplete, connect and restartStuckConnect.
     */
    private var initialRetryCount = 0
    private val maxInitialRetries = 5
    /**
     * Bound to the main looper, so every scheduled retry and restartStuckConnect run on the main
     * thread. removeCallbacksAndMessages(null) on it cancels all of them at once.
     */
    private val retryHandler = Handler(Looper.getMainLooper())

    /**
     * Raised by deliveryComplete, by a successful subscribe and by the simple publish's listener.
     * The callback form of publish leaves both counters unchanged.
     */
    var successRequests = 0
        private set
    var failedRequests = 0
        private set
    /**
     * Connected milliseconds from earlier sessions. The running session is added only when the
     * getters read it.
     */
    private var totalConnectedTime = 0L
    private var timeConnectedStart = 0L
    /**
     * Percentage of time since construction spent connected. For example, 200 s after start, with
     * 50 s banked and 50 s in the current session, this gives (100000 × 100) / 200000 = 50.
     */
    val timeConnectedPercent: Int
        get() {
            val currentTime = System.currentTimeMillis()
            val timeSinceAppStart = currentTime - appStartTime
            val totalConnectedDuration = totalConnectedTime + 
                (if (isConnected) currentTime - timeConnectedStart else 0L)
            // Integer division truncates, and the guard returns 0 when no time has passed yet.
            return if (timeSinceAppStart > 0) ((totalConnectedDuration * 100)  / timeSinceAppStart).toInt() else 0
        }

    /**
     * Logs the counters and returns them with the connected percentage as a map keyed by
     * snake_case names. The percentage entry comes from timeConnectedPercent.
     */
    val mqttStats: Map<String, Any>
        get() {
            Log.d(TAG, "Mqtt stats: success_requests=$successRequests, failed_requests=$failedRequests, time_connected_percent=$timeConnectedPercent")
            return mapOf(
                "success_requests" to successRequests,
                "failed_requests" to failedRequests,
                "time_connected_percent" to timeConnectedPercent
            )
        }

    /**
     * Elapsed-realtime start of the pending connect attempt, or null when
     * no attempt is pending.
     */
    fun connectingSince(): Long? = connectingSince

    /**
     * Matches only a base topic given to subscribe, never one of the suffix topics subscribed
     * alongside it.
     */
    fun isSubscribed(topic: String): Boolean {
        return subscribedTopics.contains(topic)
    }

    /**
     * Arms the offline `player_status` Will (see [PresenceStatus]) with a
     * freshly generated [session].
     */
    private fun armWill(options: MqttConnectOptions, topic: String) {
        // A new session value is drawn before building the Will, so onlineStatus sent after the
        // next connect carries the same session as the Will the broker holds.
        session = PresenceStatus.newSession()
        val payload = PresenceStatus.offlineWill(session, System.currentTimeMillis())
        offlineWill = payload.toString()
        // The Will goes to the player_status child of the base topic with QoS 1, retained, so the
        // broker keeps the offline state after an unexpected drop.
        options.setWill(
            "$topic/player_status",
            payload.toString().toByteArray(Charsets.UTF_8),
            /* qos = */ 1,
            /* retained = */ true,
        )
    }

    /**
     * Builds the `player_status` online payload carrying the current
     * [session] and the current timestamp.
     */
    fun onlineStatus(): String =
        PresenceStatus.online(session, System.currentTimeMillis()).toString()

    /**
     * The offline payload of the Will last armed. A clean disconnect makes the broker drop the
     * Will, so a deliberate stop publishes this itself.
     */
    @Volatile
    var offlineWill: String = ""
        private set

    /**
     * Holds the most recent connect call with its callbacks and topic, so restartStuckConnect can
     * repeat it without the caller.
     */
    @Volatile
    private var lastConnect: (() -> Unit)? = null

    /**
     * Number of the latest connect attempt, so answers that belong to a
     * superseded attempt can be recognized and ignored.
     */
    @Volatile
    private var connectAttempt = 0

    /**
     * Detaches, disconnects and discards the current client.
     */
    private fun closeClient() {
        // Does nothing when no client exists. Otherwise the field is cleared and isConnected
        // lowered before the old client is torn down.
        val old = client ?: return
        client = null
        isConnected = false
        // The callback is detached first, so later events of the old client no longer reach this
        // helper's handlers. Each teardown step swallows its own exception, so one failure does
        // not skip the rest.
        try { old.setCallback(null) } catch (_: Exception) {}
        try { if (old.isConnected) old.disconnect(0) } catch (_: Exception) {}
        try { old.unregisterResources() } catch (_: Exception) {}
        try { old.close() } catch (_: Exception) {}
    }

    /**
     * Broker client id: minted once from a random UUID and kept in shared
     * preferences, so every reconnect reuses the same identity.
     */
    private fun stableClientId(): String {
        // Stored in a private preferences file, so the id survives restarts.
        val prefs = context.getSharedPreferences("mqtt_client", Context.MODE_PRIVATE)
        prefs.getString("client_id", null)?.let { return it }
        // A UUID without hyphens has 32 hex characters, so the id is the prefix plus the first 20
        // of them.
        val clientId = "sgx-android-" + UUID.randomUUID().toString().replace("-", "").take(20)
        prefs.edit().putString("client_id", clientId).apply()
        return clientId
    }

    /**
     * Any earlier client is closed and a fresh one built, so calling this again abandons whatever
     * the previous attempt was doing. Only MqttException is caught here.
     */
    private fun connectInternal(
        onConnected: () -> Unit,
        onConnectionLost: (cause: Any?) -> Unit,
        onMessageReceived: (topic: String, message: String) -> Unit,
        topic: String
    ) {
        try {
            closeClient()
            val serverUri = System.getProperty("brivatix.broker.url") ?: BROKER_URL

            val mqttClient = MqttAndroidClient(context, serverUri, stableClientId(), MemoryPersistence())
            client = mqttClient

            // Connection options
            val options = MqttConnectOptions().apply {
                // A persistent session lets the broker keep subscriptions and queued QoS 1
                // messages for this client id between connections.
                isCleanSession = false
                // With automatic reconnect the client reconnects after a drop by itself, and
                // connectComplete then runs with reconnect true, not through the retry code below.
                isAutomaticReconnect = true
                keepAliveInterval = 30
                connectionTimeout = 30
                maxReconnectDelay = 16000 // 16 seconds max

                // A TLS socket factory is installed only for the wss and ssl schemes.
                if (serverUri.startsWith("wss://") || serverUri.startsWith("ssl://")) {
                    val host = URI(serverUri).host
                    socketFactory = TlsCompat.mqttSocketFactory(host)
                }

                // Last Will and Testament (LWT)
                armWill(this, topic)
            }
            // Kept on the instance after the options are built.
            connectOptions = options

            mqttClient.setCallback(object : MqttCallbackExtended {
                // Runs on both first connects and automatic reconnects. It marks the link up,
                // resets the retry counter, announces presence and then notifies the caller.
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    Log.d(TAG, "Connection complete. Reconnected: $reconnect")
                    isConnected = true
                    connectingSince = null
                    ConnectivityHistory.connected(automatic = reconnect)
                    initialRetryCount = 0
                    // Goes through the simple publish, which runs only because isConnected was set
                    // just above.
                    publish("$topic/player_status", onlineStatus())
                    onConnected()
                    // The connected-time clock starts after onConnected returns.
                    timeConnectedStart = System.currentTimeMillis()
                }

                override fun connectionLost(cause: Throwable?) {
                    Log.d(TAG, "Connection lost", cause)
                    // Adds the length of the session that just ended to the banked connected time.
                    totalConnectedTime += System.currentTimeMillis() - timeConnectedStart
                    isConnected = false
                    // A frame publish cut off by the lost connection never
                    // reports back, so the in-flight latch is released here.
                    frameInFlight.set(false)
                    ConnectivityHistory.disconnected(cause)
                    // Re-arms the Will with a new session before any automatic reconnect, so the
                    // next connection does not reuse the old session value.
                    options?.let { armWill(it, topic) }
                    onConnectionLost(cause)
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                    val topics = token?.topics?.joinToString()
                    Log.d(TAG, "Message delivered to topic: $topics")
                    // Counts every delivered message, including those published without a
                    // callback.
                    successRequests++;
                }

                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    // The payload is turned into a string here. A null message becomes the text
                    // "null".
                    val msg = message.toString()
                    Log.d(
                        TAG,
                        "MQTT received topic=$topic bytes=${message?.payload?.size} retained=${message?.isRetained}"
                    )

                    // Retained deliveries on the remote-v2 command topic are
                    // never consumed.
                    if (topic != null && topic.endsWith("/remote/v2/command") && message?.isRetained == true) {
                        return
                    }

                    // A retained OTA command is dropped; retained one-shot
                    // commands are passed on flagged with `_retained` so
                    // their handlers can tell them apart from live ones.
                    if (message?.isRetained == true) {
                        // Only retained payloads that parse as JSON reach the action checks. A
                        // non-JSON retained payload falls through to the normal path below.
                        try {
                            val payload = JSONObject(msg)
                            if (payload.optString("action") == "android_ota_v1") return
                            if (payload.optString("action") in RETAINED_TAGGED_ACTIONS) {
                                // The retained flag is added to the JSON itself, so the handler
                                // receives it as a field of the payload string.
                                onMessageReceived(topic!!, payload.put("_retained", true).toString())
                                return
                            }
                        } catch (_: Exception) {}
                    }
                    // Messages whose JSON sender is "android" are treated as this device's own
                    // echoes and dropped. Non-JSON payloads skip this check and are passed on
                    // unchanged.
                    try {
                        val json = JSONObject(msg)
                        val sender = json.optString("sender")
                        if (sender == "android") {
                            Log.d(TAG, "Ignoring self-published message on topic: $topic")
                            return
                        }
                    } catch (_: Exception) {}
                    onMessageReceived(topic!!, msg)
                }
            })

            // Mark the start of this attempt and number it, so answers from
            // attempts superseded later can be ignored.
            connectingSince = SystemClock.elapsedRealtime()
            // Each attempt captures its own number. Example: if attempt 3 is still pending when
            // attempt 4 starts, a late failure of 3 sees 3 ≠ 4 and returns without scoring or
            // retrying.
            val myAttempt = ++connectAttempt
            mqttClient.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    // A reply from a superseded attempt is ignored.
                    if (myAttempt != connectAttempt) return
                    // Success only clears the pending mark. Presence and the caller's onConnected
                    // run in connectComplete.
                    connectingSince = null
                    Log.d(TAG, "Connected to broker: ${asyncActionToken.client.clientId}")
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                    // A failure from a superseded attempt must not be scored,
                    // logged as a failure or retried.
                    if (myAttempt != connectAttempt) {
                        Log.i(TAG, "Ignoring the answer to an abandoned connect attempt: ${exception?.message}")
                        return
                    }
                    // The pending mark is cleared before deciding whether to retry.
                    connectingSince = null
                    // Keep the current connection when the retry policy says
                    // this failure does not call for a retry.
                    if (!MqttConnectRetry.shouldRetry(
                            (exception as? MqttException)?.reasonCode,
                            isConnected
                        )
                    ) {
                        Log.i(
                            TAG,
                            "Connect attempt reported '${exception?.message}' while " +
                                "connected or connecting; keeping the current connection",
                        )
                        return
                    }
                    // Records the failure with a 1-based attempt number.
                    ConnectivityHistory.connectFailed(exception, initialRetryCount + 1)
                    Log.e(TAG, "Failed to connect to broker: ${asyncActionToken.client.clientId}", exception)

                    // Schedule retry with exponential backoff
                    if (initialRetryCount < maxInitialRetries) {
                        // The counter is raised before the delay is computed. Retries 1 to 5 wait
                        // 5, 10, 20, 40 and then 60 s, because 80 s is capped at 60 s.
                        initialRetryCount++
                        val delayMs = minOf(5000L * (1L shl (initialRetryCount - 1)), 60000L)
                        Log.i(TAG, "Scheduling initial connection retry $initialRetryCount/$maxInitialRetries in ${delayMs / 1000}s")

                        // The retry is skipped if a connection came up during the wait. Otherwise
                        // it rebuilds the client through connectInternal with the same callbacks.
                        retryHandler.postDelayed({
                            if (isConnected) {
                                Log.i(TAG, "Connected meanwhile; initial connection retry dropped")
                                return@postDelayed
                            }
                            Log.i(TAG, "Retrying initial connection (attempt $initialRetryCount/$maxInitialRetries)...")
                            connectInternal(onConnected, onConnectionLost, onMessageReceived, topic)
                        }, delayMs)
                    } else {
                        // After the five counted retries the delay stays fixed at 60 s. The
                        // counter is not raised further, so this branch repeats until a connection
                        // completes.
                        Log.e(TAG, "Exhausted all $maxInitialRetries initial connection retries; retrying every 60s")
                        retryHandler.postDelayed({
                            if (isConnected) {
                                Log.i(TAG, "Connected meanwhile; initial connection retry dropped")
                                return@postDelayed
                            }
                            Log.i(TAG, "Retrying initial connection (every 60s after $maxInitialRetries attempts)...")
                            connectInternal(onConnected, onConnectionLost, onMessageReceived, topic)
                        }, 60000L)
                    }
                }
            })
        } catch (e: MqttException) {
            // A synchronous MqttException during setup or connect clears the pending mark and
            // schedules no retry.
            connectingSince = null
            Log.e(TAG, "MQTT exception", e)
        }
    }

    fun connect(
        onConnected: () -> Unit,
        onConnectionLost: (cause: Any?) -> Unit,
        onMessageReceived: (topic: String, message: String) -> Unit,
        topic: String
    ) {
        // Stored before connecting, so a later restartStuckConnect repeats exactly this request.
        lastConnect = { connectInternal(onConnected, onConnectionLost, onMessageReceived, topic) }
        initialRetryCount = 0
        // Removes every retry still queued on the handler, so an older request's backoff cannot
        // fire after this fresh start.
        retryHandler.removeCallbacksAndMessages(null)
        connectInternal(onConnected, onConnectionLost, onMessageReceived, topic)
    }

    /**
     * Re-runs the last [connect] on the main thread when a connect attempt is
     * stuck, unless connected meanwhile. Pending retries are cancelled and the
     * initial retry counter is reset first.
     */
    fun restartStuckConnect() {
        // Without an earlier connect call there is nothing to restart.
        val retry = lastConnect ?: return
        retryHandler.post {
            // Checked again inside the posted block, because a connection may complete before the
            // block runs on the main thread.
            if (isConnected) return@post
            Log.w(TAG, "MQTT connect attempt stuck; starting a new one")
            initialRetryCount = 0
            retryHandler.removeCallbacksAndMessages(null)
            retry()
        }
    }

    /**
     * Only the success path lowers isConnected. The client object stays in place until the next
     * connect closes it.
     */
    fun disconnect(
        onDisconnected: () -> Unit,
        onFailed: () -> Unit
    ) {
        try {
            client?.disconnect(null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    if (isConnected) totalConnectedTime += System.currentTimeMillis() - timeConnectedStart
                    isConnected = false
                    Log.d(TAG, "Disconnected from broker")
                    onDisconnected()
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                    Log.e(TAG, "Failed to disconnect from broker", exception)
                    onFailed()
                }
            })
        } catch (e: MqttException) {
            Log.e(TAG, "MQTT exception", e)
        }
    }

    /**
     * [publishRetained] is passed to [MqttRetainPolicy.retain], which decides
     * the retain flag of the message.
     */
    fun publish(
        topic: String,
        message: String,
        onSuccess: () -> Unit,
        onFailed: () -> Unit,
        publishRetained: Boolean? = null,
    ) {
        try {
            // When the client is disconnected or absent this returns silently, and neither
            // onSuccess nor onFailed is called. Messages go out with QoS 1.
            if (!isConnected || client == null) {
                Log.d(TAG, "Client is not connected")
                return
            }
            val mqttMessage = MqttMessage(message.toByteArray())
            client?.publish(
                topic,
                mqttMessage.payload,
                1,
                MqttRetainPolicy.retain(topic, publishRetained),
                null,
                object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken) {
                        Log.d(TAG, "Message published to topic: $topic")
                        onSuccess()
                    }
                    override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                        Log.e(TAG, "Failed to publish message to topic: $topic", exception)
                        onFailed()
                    }
                },
            )
        } catch (e: MqttException) {
            Log.e(TAG, "MQTT exception", e)
        }
    }

    /**
     * Publishes a JSON remote-control event on the shared MQTT connection,
     * without retaining it. Returns false when disconnected or when the
     * publish fails.
     */
    fun publishRemoteEvent(topic: String, payload: String): Boolean {
        // True only means the client accepted the message. No delivery listener is attached, so a
        // later failure is not reported here.
        val c = client ?: return false
        if (!isConnected) return false
        return try {
            val mqttMessage = MqttMessage(payload.toByteArray()).apply {
                qos = 1
                isRetained = false
            }
            c.publish(topic, mqttMessage)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Latest-wins guard for screen frames: set while a frame publish is in
     * flight, released by its listener on success or failure, and on
     * connection loss.
     */
    private val frameInFlight = AtomicBoolean(false)

    /**
     * Publishes one screen-share frame on the shared client with QoS 0, not
     * retained. Returns false, dropping the frame, while disconnected or while
     * another frame is still in flight.
     */
    fun publishRemoteFrame(topic: String, bytes: ByteArray): Boolean {
        val c = client ?: return false
        if (!isConnected) return false
        // Only the caller that flips false to true may publish. Frames offered meanwhile are
        // dropped, so the newest frame after release is the one that gets sent.
        if (!frameInFlight.compareAndSet(false, true)) return false
        return try {
            c.publish(
                topic,
                MqttMessage(bytes).apply {
                    qos = 0
                    isRetained = false
                },
                null,
                object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        frameInFlight.set(false)
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        frameInFlight.set(false)
                    }
                },
            )
            true
        } catch (e: Exception) {
            // A synchronous failure releases the latch here, because no listener will ever answer.
            frameInFlight.set(false)
            false
        }
    }

    fun subscribe(
        topic: String,
        onSuccess: () -> Unit,
        onFailed: () -> Unit,
        qos: Int = 1,
    ) {
        try {
            if (!isConnected || client == null) {
                Log.d(TAG, "Client is not connected. Cannot subscribe to topic: $topic")
                return
            }
            client?.let {
                // Example: base topic t subscribes t, t/remote/v2/command, t/plugins, t/attrs and
                // t/kiosk, all at the same QoS.
                val filters = subscriptionFilters(topic)
                it.subscribe(
                    filters,
                    IntArray(filters.size) { qos },
                    null,
                    object : IMqttActionListener {
                        override fun onSuccess(asyncActionToken: IMqttToken) {
                            Log.d(TAG, "Successfully subscribed to topic: $topic")
                            // Only the base topic is recorded, and only after the broker confirms
                            // the subscription.
                            subscribedTopics.add(topic)
                            onSuccess()
                            successRequests++
                        }

                        override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                            Log.e(TAG, "Failed to subscribe to topic: $topic", exception)
                            onFailed()
                            failedRequests++
                        }
                    },
                )
            }
        } catch (e: MqttException) {
            Log.e(TAG, "Error during MQTT subscription", e)
            failedRequests++;
            onFailed()
        }
    }

    /** The filters subscribe asks for under a base topic, the base topic first. */
    private fun subscriptionFilters(topic: String) = arrayOf(
        topic,
        "$topic/remote/v2/command",
        "$topic/plugins",
        "$topic/attrs",
        "$topic/kiosk",
    )

    fun unsubscribe(
        topic: String,
        onSuccess: () -> Unit,
        onFailed: () -> Unit
    ) {
        try {
            if (!isConnected || client == null) {
                Log.d(TAG, "Client is not connected")
                return
            }
            client?.let {
                // The broker removes only exact filters, so each filter that subscribe named is named
                // here, together with the multi-level wildcard filter.
                it.unsubscribe(
                    subscriptionFilters(topic) + "$topic/#",
                    null,
                    object : IMqttActionListener {
                        override fun onSuccess(asyncActionToken: IMqttToken) {
                            Log.d(TAG, "Unsubscribed from topic: $topic")
                            subscribedTopics.remove(topic)
                            onSuccess()
                        }

                        // A failed unsubscribe keeps the topic in subscribedTopics.
                        override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                            Log.e(TAG, "Failed to unsubscribe from topic: $topic", exception)
                            onFailed()
                            failedRequests++;
                        }
                    }
                )
            }
        } catch (e: MqttException) {
            Log.e(TAG, "MQTT exception", e)
            failedRequests++
        }
    }

    /**
     * Has the same gate and retry policy as the callback form, but it is fire-and-forget: a
     * confirmed publish raises successRequests, and an asynchronous failure is only logged.
     */
    fun publish(topic: String, message: String, publishRetained: Boolean? = null) {
        try {
            if (!isConnected || client == null) {
                Log.d(TAG, "Client is not connected")
                return
            }
            val mqttMessage = MqttMessage(message.toByteArray())
            client?.publish(
                topic,
                mqttMessage.payload,
                1,
                MqttRetainPolicy.retain(topic, publishRetained),
                null,
                object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken) {
                        Log.d(TAG, "Message published to topic: $topic")
                        successRequests++;
                    }
                    override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                        Log.e(TAG, "Failed to publish message to topic: $topic", exception)
                    }
                },
            )
        } catch (e: MqttException) {
            Log.e(TAG, "MQTT exception", e)
            failedRequests++
        }
    }
}
