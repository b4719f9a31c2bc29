package com.brivatix.ai.device

import android.content.AttributionSource
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import com.brivatix.ai.AppRunner
import com.brivatix.ai.TestHost
import com.brivatix.ai.data.diagnostics.IncidentReporter
import com.brivatix.ai.data.provider.PlayerIdentityProvider
import com.brivatix.ai.data.service.MqttClientService
import com.brivatix.ai.ui.activity.LandingActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Device reports, diagnostics, updates and system hooks, as the app joins them: the app
 * starts as Android starts it (AppRunner), the back-end stand-in answers and commands come through
 * mosquitto.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    private val runner = AppRunner()
    private val code = "DV" + System.nanoTime().toString(36).uppercase().takeLast(6)
    private val zone = TimeZone.getDefault()

    @After fun tearDown() {
        runner.stop()
        TimeZone.setDefault(zone)
    }

    private fun await(ms: Long, what: String, cond: () -> Boolean) {
        if (!runner.until(ms, cond)) fail("$what — ${runner.screen()}")
    }

    private fun action(m: Pair<String, String>) = runCatching { JSONObject(m.second).optString("action") }.getOrDefault("")

    /** Starts the app paired as [code] with [record] as the back end's answer; returns what the broker gets on its topic. */
    private fun start(record: String = TestHost.pairedPlayer(code)): MutableList<Pair<String, String>> {
        TestHost.answer("player/connection.json", record)
        System.setProperty("brivatix.geo.url", TestHost.backend.url + "geo")
        System.setProperty("brivatix.releases.url", TestHost.backend.url + "player-releases/latest")
        val got = TestHost.listen(code)
        runner.launch()
        await(20000, "link up") { got.any { action(it) == "player_details" } }
        return got
    }

    @Test
    fun reportsReachTheBroker() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))  // a screen away from UTC
        TestHost.fresh()
        TestHost.answer("geo.json", """{"success":true,"latitude":52.37,"longitude":4.89,"city":"Amsterdam","country":"NL"}""")
        val got = start(TestHost.pairedPlayer(code, """{"configuration_revision":7,"safe_video_mode":true,"volume":40}"""))
        val wanted = listOf("player_details", "player_state", "resource_usage", "player_capabilities", "settings_applied")
        await(20000, "reports ${got.map { action(it) }}") { wanted.all { w -> got.any { action(it) == w } } }
        val applied = JSONObject(got.first { action(it) == "settings_applied" }.second)
        assertEquals(7, applied.getInt("revision"))
        assertEquals("Takes effect from the next video.", applied.getJSONObject("results").getJSONObject("safe_video_mode").getString("message"))
        assertTrue(JSONObject(got.first { action(it) == "resource_usage" }.second).has("resourceUsage"))
        // Its time, marked UTC, is UTC.
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val stamp = utc.parse(JSONObject(got.first { action(it) == "resource_usage" }.second).getString("timestamp"))!!.time
        assertTrue("$stamp", Math.abs(System.currentTimeMillis() - stamp) < 120_000)
        // The details carry the IP lookup's fix.
        val details = JSONObject(got.first { action(it) == "player_details" }.second)
        assertEquals(listOf(52.37, 4.89), listOf(details.getDouble("latitude"), details.getDouble("longitude")))
        // The usage report is the player's own, not a command to it; updates are off, so no release check.
        assertEquals("android", JSONObject(got.first { action(it) == "resource_usage" }.second).getString("sender"))
        assertTrue(ShadowLog.getLogsForTag("MqttClientService").none { it.msg == "unhandled command 'resource_usage'" })
        assertTrue(TestHost.backend.received("player-releases/latest").isEmpty())
    }

    @Test
    fun appliedSettingsThatEnableUpdatesCheckTheReleaseChannel() {
        TestHost.fresh()
        TestHost.answer("player-releases/latest.json", """{"version":"99.0.0","downloadUrl":"${TestHost.backend.url}r.apk","sha256":"00"}""")
        val got = start(TestHost.pairedPlayer(code, """{"apply_app_updates":true}"""))
        await(10000, "release check") {
            ShadowLog.getLogsForTag("AppUpdater").any { it.msg.startsWith("auto-update check: latest 99.0.0") }
        }
        // The geo answer carried no fix: the coordinates stay null.
        assertTrue(JSONObject(got.first { action(it) == "player_details" }.second).isNull("latitude"))
    }

    @Test
    fun crashLeavesAnIncidentDeliveredAtTheNextConnection() {
        TestHost.fresh()
        val system = Thread.getDefaultUncaughtExceptionHandler()
        fun flag(name: String) = IncidentReporter::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as AtomicBoolean
        try {
            // The process that crashes: paired as [code]; Android's own handler ends it after the report is saved.
            runner.app.getSharedPreferences("player.store.local.memory", Context.MODE_PRIVATE).edit()
                .putString("device.details.code", code).commit()
            Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
            flag("installed").set(false); flag("crashing").set(false)
            IncidentReporter.install(runner.app)
            Thread { throw IllegalStateException("renderer died, token=abc123") }.apply { start(); join() }
            val store = File(runner.app.noBackupFilesDir, "incidents")
            assertEquals(1, store.listFiles { f -> f.extension == "json" }!!.size)
            // The next process: nothing has crashed in it; its connection delivers the report.
            flag("crashing").set(false)
            val got = start()
            await(10000, "incident") { got.any { "\"incident_type\":\"crash\"" in it.second } }
            val incident = JSONObject(got.first { "\"incident_type\":\"crash\"" in it.second }.second)
            assertEquals("player_logs", incident.getString("action"))
            assertEquals(code, incident.getString("player_code"))
            assertTrue(incident.getString("log"), incident.getString("log").endsWith("renderer died, token=[redacted]"))
            await(5000, "acknowledged report deleted") { store.listFiles { f -> f.extension == "json" }!!.isEmpty() }
        } finally {
            flag("crashing").set(false)
            Thread.setDefaultUncaughtExceptionHandler(system)
        }
    }

    @Test
    fun sendLogsUploadsTheLog() {
        TestHost.fresh()
        val got = start(TestHost.pairedPlayer(code).replace("\"data\":{}", "\"data\":{\"macAddress\":\"02:00:00:00:00:11\"}"))
        TestHost.send(code, """{"action":"action_send_logs"}""")
        await(15000, "upload") { got.any { "Diagnostic log uploaded" in it.second } }
        val upload = TestHost.backend.received("player-diagnostics/upload").single()
        assertEquals("POST", upload.method)
        listOf(code, "02:00:00:00:00:11", "manual", "vistaboard_debug.log", "logcat-stand-in").forEach {
            assertTrue(it, it in upload.body)
        }
    }

    @Test
    fun updateCommandEndsInTheSignatureRefusal() {
        TestHost.fresh()
        val got = start()
        val data = JSONObject().put("protocol", "android_ota_v1").put("player", code).put("version", "9.9.9")
            .put("issued", System.currentTimeMillis()).put("job", "j1")
            .put("downloadUrl", TestHost.backend.url + "release.apk").put("sha256", "00")
        TestHost.send(code, JSONObject().put("action", "android_ota_v1").put("data", data.toString()).put("signature", "AAAA").toString())
        await(10000, "refusal") {
            ShadowLog.getLogsForTag("AppUpdater").any { it.msg == "OTA command rejected or failed: NoSuchAlgorithmException" }
        }
        runner.run(500)
        // Refused before anything was fetched, staged or reported.
        assertTrue(TestHost.backend.received("release.apk").isEmpty())
        assertFalse(File(System.getenv("BRIVATIX_SU_LOG")).let { it.isFile && "pm install" in it.readText() })
        assertTrue(got.count { action(it) == "android_ota_v1" } <= 1) // the status sent on connecting only
    }

    @Test
    fun bootBroadcastStartsTheServiceAndTheLandingScreen() {
        TestHost.fresh()
        runner.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(runner.app.packageName))
        await(3000, "boot start") { MqttClientService::class.java.name in runner.services && runner.activities.isNotEmpty() }
        assertTrue(runner.activities.first().get() is LandingActivity)
        assertTrue(ShadowLog.getLogsForTag("MqttClientService").any { it.msg == "started at boot / after update" })
    }

    @Test
    fun identityProviderAnswersItsCallerOnly() {
        runner.app.getSharedPreferences("player.store.local.memory", Context.MODE_PRIVATE).edit()
            .putString("device.details.code", code).putString("device.details", TestHost.pairedPlayer(code)).commit()
        val provider = Robolectric.buildContentProvider(PlayerIdentityProvider::class.java).create(PlayerIdentityProvider.AUTHORITY).get()
        val caller = ContentProvider::class.java.getDeclaredField("mCallingAttributionSource").apply { isAccessible = true }
        // Two apps on the device; Android hands the provider the caller's uid and package.
        fun query(pkg: String, uid: Int): Array<String>? {
            shadowOf(runner.app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg; this.uid = uid }
            })
            ShadowBinder.setCallingUid(uid)
            @Suppress("UNCHECKED_CAST")
            (caller.get(provider) as ThreadLocal<AttributionSource?>).set(AttributionSource.Builder(uid).setPackageName(pkg).build())
            val cursor = provider.query(Uri.parse("content://${PlayerIdentityProvider.AUTHORITY}/player"), null, null, null, null)
                ?: return null
            return cursor.use { c -> assertTrue(c.moveToFirst()); Array(c.columnCount) { c.getString(it) } }
        }
        try {
            assertEquals(listOf(code, "Lobby", "sgx-$code", "1"), query("com.mpm.launcher", 10123)!!.toList())
            assertNull(query("com.example.other", 10124))
        } finally {
            ShadowBinder.reset()
        }
    }
}
