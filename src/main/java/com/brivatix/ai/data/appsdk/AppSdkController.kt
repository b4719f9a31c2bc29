/*
 * The player side of the App SDK. Web-app pages and headless plugins reach it through their
 * BrivaTixHost (welcome, calls) and PluginBridge (location, plugin attributes). It answers calls
 * from the player's attribute store, location and playback state, queues app events for
 * AppEventPublisher, and pushes every attribute change to all registered hosts. It is also the
 * local HTTP API's attribute store (LocalApiServer.Attributes), and takes attribute pushes from
 * the CMS (`<code>/attrs`).
 */
package com.brivatix.ai.data.appsdk

import android.content.Context
import android.util.Log

import com.brivatix.ai.data.interactivity.LocalApiServer
import com.brivatix.ai.data.mqtt.MqttClientHelper
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.data.restriction.LocationRulePosition
import com.brivatix.ai.data.settings.PlayerConfig
import com.brivatix.ai.info.LocationInfoCollector

import java.util.concurrent.CopyOnWriteArraySet

import javax.inject.Inject
import javax.inject.Singleton

import org.json.JSONArray
import org.json.JSONObject

@Singleton
class AppSdkController @Inject constructor(
    private val context: Context,
    private val attributeStore: PlayerAttributeStore,
    private val appEventPublisher: AppEventPublisher,
    private val mqttClientHelper: MqttClientHelper,
    private val mPref: SharedPrefsHelper,
) : LocalApiServer.Attributes {

    /** Hosts of the pages and plugins alive now; attribute changes are pushed to each. */
    private val hosts = CopyOnWriteArraySet<BrivaTixHost>()

    fun register(host: BrivaTixHost) {
        hosts.add(host)
    }

    fun unregister(host: BrivaTixHost) {
        hosts.remove(host)
    }

    /** The handshake answer: who the page is, the player, its state and the attributes. */
    fun welcomeFor(host: BrivaTixHost): JSONObject = JSONObject()
        .put("type", "welcome")
        .put("instance_id", host.instanceId)
        .put("player", player())
        .put("state", stateOf(host))
        .put("attributes", attributesJson())
        .put("methods", JSONArray(METHODS))
        .put("mqtt_connected", mqttClientHelper.isConnected)

    /** A page call; the answer (or error) goes back under [id] when the page gave one. */
    fun onCall(host: BrivaTixHost, method: String, args: JSONArray, id: Int?) {
        try {
            val result: Any? = when (method) {
                "getPlayer" -> player()
                "getState" -> stateOf(host)
                "getAttributes" -> attributesJson()
                "getAttribute" -> PlayerAttributeStore.toJson(attributeStore.values()[args.getString(0)])
                "setAttributes" -> JSONObject(
                    applyAttributes(toMap(args.getJSONObject(0)), "app:${host.instanceId}")
                        .mapValues { PlayerAttributeStore.toJson(it.value) }
                )
                "sendEvent" -> {
                    sendEvent(host, args.getJSONObject(0))
                    null
                }
                "getLocation" -> currentCoordinates()?.let { (lat, lng) ->
                    JSONObject().put("lat", lat).put("lng", lng)
                }
                "stopThisItem" -> {
                    host.itemControl.stopThisItem(args.optLong(0, 0L), args.optBoolean(1, true), true)
                    null
                }
                "stopCurrentCampaign" -> {
                    host.itemControl.stopCurrentCampaign()
                    null
                }
                else -> {
                    if (id != null) host.sendError(id, "unknown_method")
                    return
                }
            }
            if (id != null) host.sendResult(id, result)
        } catch (e: Exception) {
            Log.w(TAG, "call $method from ${host.instanceId} failed: ${e.message}")
            if (id != null) host.sendError(id, e.message ?: "invalid_call")
        }
    }

    /** The player's position: the manual location from the settings first, else the device's. */
    fun currentCoordinates(): Pair<Double, Double>? =
        LocationRulePosition.coordinates(PlayerConfig.current.manual_location) {
            runCatching { LocationInfoCollector(context).resolve() }.getOrNull()
                ?.let { it.latitude to it.longitude }
        }

    /** Attributes a plugin sets, recorded with the plugin's instance id as their source. */
    fun setPluginAttributes(instanceId: String, attrs: JSONObject) {
        applyAttributes(toMap(attrs), "plugin:$instanceId")
    }

    /** Attributes pushed by the CMS on `<code>/attrs`: `{"attributes": {...}}` or `{"data": {...}}`. */
    fun onAttributesMessage(message: JSONObject) {
        val attrs = message.optJSONObject("attributes")
            ?: message.optJSONObject("data")?.let { it.optJSONObject("attributes") ?: it }
            ?: return
        applyAttributes(toMap(attrs), "cms")
    }

    // LocalApiServer.Attributes
    override fun all(): Map<String, Any> =
        attributeStore.values().mapNotNull { (k, v) -> v?.let { k to it } }.toMap()

    override fun set(values: Map<String, Any?>) {
        applyAttributes(values, "local_api")
    }

    /** Stores the changes and tells every host which keys changed. */
    private fun applyAttributes(changes: Map<String, Any?>, source: String): Map<String, Any?> {
        val applied = attributeStore.put(changes, source)
        if (applied.isNotEmpty()) {
            val detail = JSONObject(applied.mapValues { PlayerAttributeStore.toJson(it.value) })
            hosts.forEach { it.sendEvent("attributes", detail) }
        }
        return applied
    }

    /** Validates an app event against AppSdkRules and queues it for publishing. */
    private fun sendEvent(host: BrivaTixHost, event: JSONObject) {
        val code = event.optString("code")
        val level = event.optString("level", "info").lowercase()
        val message = event.optString("message")
        val extra = event.opt("extra")?.takeIf { it != JSONObject.NULL }?.toString()
        require(AppSdkRules.isValidEventCode(code)) { "invalid_event_code" }
        require(AppSdkRules.isValidEventLevel(level)) { "invalid_event_level" }
        require(AppSdkRules.isValidEventMessage(message)) { "invalid_event_message" }
        require(AppSdkRules.isValidEventExtra(extra)) { "invalid_event_extra" }
        val queued = JSONObject()
            .put("code", code)
            .put("level", level)
            .put("message", message)
            .put("instance_id", host.instanceId)
            .put("player_code", mPref.getString("device.details.code").orEmpty())
            .put("ts", System.currentTimeMillis())
        if (extra != null) queued.put("extra", extra)
        appEventPublisher.enqueue(queued)
    }

    private fun stateOf(host: BrivaTixHost): JSONObject {
        val state = JSONObject().put("visible", host.visible)
        state.put("size", host.size?.let { (w, h) -> JSONObject().put("width", w).put("height", h) } ?: JSONObject.NULL)
        state.put(
            "playback",
            host.playbackInfo?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject.NULL
        )
        return state
    }

    private fun player(): JSONObject {
        val code = mPref.getString("device.details.code").orEmpty()
        val name = runCatching {
            val details = JSONObject(mPref.getString("device.details").orEmpty())
            details.optJSONObject("data")?.optString("name")?.takeIf { it.isNotEmpty() }
                ?: details.optString("player_name")
        }.getOrDefault("")
        return JSONObject().put("code", code).put("name", name)
    }

    private fun attributesJson(): JSONObject =
        JSONObject(attributeStore.values().mapValues { PlayerAttributeStore.toJson(it.value) })

    private fun toMap(json: JSONObject): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        json.keys().forEach { key -> map[key] = PlayerAttributeStore.fromJson(json.opt(key)) }
        return map
    }

    companion object {
        private const val TAG = "AppSdkController"
        private val METHODS = listOf(
            "getPlayer", "getState", "getAttributes", "getAttribute", "setAttributes",
            "sendEvent", "getLocation", "stopThisItem", "stopCurrentCampaign",
        )
    }
}
