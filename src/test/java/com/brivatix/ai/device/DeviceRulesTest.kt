package com.brivatix.ai.device

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.brivatix.ai.PlayerInformation
import com.brivatix.ai.data.PlayerSettings
import com.brivatix.ai.data.diagnostics.CodecMemoryGuard
import com.brivatix.ai.data.diagnostics.ConnectivityRateLimit
import com.brivatix.ai.data.diagnostics.IncidentReport
import com.brivatix.ai.data.diagnostics.IncidentStore
import com.brivatix.ai.data.settings.ConfigurationReport
import com.brivatix.ai.data.state.ContentSyncAck
import com.brivatix.ai.domain.Setting
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.nio.file.Files
import kotlin.concurrent.thread

/** The rules the device reports and diagnostics rest on. */
@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
    private fun report(id: String, code: String = "P1") = IncidentReport(id, "crash", "2026-01-01T00:00:00Z", code,
        "1.0.31", 31, "15", "m", 1, "s", "main", null, "", "boom")

    @Test
    fun incidentStoreKeepsTheNewestAndDeliversOnAckOnly() {
        val dir = Files.createTempDirectory("incidents").toFile()
        val store = IncidentStore(dir, capacity = 3)
        listOf("e1", "e2", "e3").forEachIndexed { i, id -> store.save(report(id)); File(dir, "$id.json").setLastModified(1_000_000L * (i + 1)) }
        // Full: the next report displaces the oldest, not itself.
        store.save(report("e4"))
        assertEquals(listOf("e2", "e3", "e4"), store.pending().map { it.event_id })

        // Delivery: a renamed file never injects an event; a report for another player stays;
        // a blank code goes to the live topic; a report goes only once acknowledged.
        val outDir = Files.createTempDirectory("outbox").toFile()
        val box = IncidentStore(outDir)
        box.save(report("a1")); File(outDir, "a1.json").setLastModified(1_000_000)
        box.save(report("a2", code = "OTHER")); box.save(report("a3", code = ""))
        File(outDir, "a1.json").copyTo(File(outDir, "forged.json"))
        val sent = mutableListOf<String>()
        val acks = mutableMapOf<String, () -> Unit>()
        fun id(payload: String) = Regex("\"event_id\":\"(\\w+)\"").find(payload)!!.groupValues[1]
        box.flush("P1", 100_000) { p, ack, _ -> sent += id(p); acks[id(p)] = ack }
        assertEquals(listOf("a1", "a3"), sent)
        acks.getValue("a3")()
        assertFalse(File(outDir, "a3.json").exists())
        // An unanswered report waits a minute before it goes again.
        sent.clear(); box.flush("P1", 130_000) { p, _, _ -> sent += id(p) }
        assertEquals(emptyList<String>(), sent)
        box.flush("P1", 160_000) { p, _, _ -> sent += id(p) }
        assertEquals(listOf("a1"), sent)
        assertTrue(File(outDir, "a2.json").exists())
        // limit counts the waiting report too; a failed publish may go again at once.
        box.save(report("a4")); sent.clear()
        box.flush("P1", 170_000, limit = 1) { p, _, _ -> sent += id(p) }
        assertEquals(emptyList<String>(), sent)
        box.flush("P1", 220_000, limit = 1) { p, _, failed -> sent += id(p); failed() }
        box.flush("P1", 220_001, limit = 1) { p, _, _ -> sent += id(p) }
        assertEquals(listOf("a1", "a1"), sent)
    }

    @Test
    fun connectivityEventsAreRateLimited() {
        val limit = ConnectivityRateLimit()
        assertEquals(30, (0 until 40).count { limit.accept("mqtt_connected", 1_000L + it) })
        assertFalse(limit.accept("mqtt_disconnected", 60_999))
        assertTrue(limit.accept("mqtt_disconnected", 61_000)) // a new window
        // One connect failure a minute; a rejected one costs nothing.
        assertTrue(limit.accept("mqtt_connect_failed", 62_000))
        assertFalse(limit.accept("mqtt_connect_failed", 100_000))
        assertTrue(limit.accept("mqtt_connect_failed", 122_000))
        // Time moving backwards opens a new window.
        val back = ConnectivityRateLimit()
        repeat(30) { back.accept("mqtt_connected", 70_000) }
        assertFalse(back.accept("mqtt_connected", 70_001))
        assertTrue(back.accept("mqtt_connected", 5_000))
    }

    @Test
    fun codecRestartRunsThroughTheDeviceShellOnceAndThenWaits() {
        val suLog = File(System.getenv("BRIVATIX_SU_LOG"))
        val before = if (suLog.isFile) suLog.readLines().size else 0
        val later = System.currentTimeMillis() + 60 * 60_000L
        assertFalse(CodecMemoryGuard.check(availableKb = null, nowMs = later))
        assertFalse(CodecMemoryGuard.check(availableKb = 700_000, nowMs = later))
        assertTrue(CodecMemoryGuard.check(availableKb = 550_000, nowMs = later))
        assertNotNull(CodecMemoryGuard.restartIfPending())
        assertNull(CodecMemoryGuard.restartIfPending()) // consumed
        assertTrue(suLog.readLines().drop(before).any { "pidof android.hardware.media.c2@1.0-service" in it && "kill" in it })
        assertTrue(CodecMemoryGuard.claimInterruptionReport())
        assertFalse(CodecMemoryGuard.claimInterruptionReport())
        assertTrue(CodecMemoryGuard.restartedWithin(5_000))
        // The next restart waits five minutes.
        assertFalse(CodecMemoryGuard.check(availableKb = 300_000, nowMs = System.currentTimeMillis() + 60_000))
        assertTrue(CodecMemoryGuard.check(availableKb = 300_000, nowMs = System.currentTimeMillis() + 6 * 60_000))
        CodecMemoryGuard.restartIfPending()
    }

    @Test
    fun networkResetOnEthernetTogglesItThroughTheDeviceShellAndReturns() {
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET) })
        val suLog = File(System.getenv("BRIVATIX_SU_LOG"))
        val before = if (suLog.isFile) suLog.readLines().size else 0
        val reset = thread(isDaemon = true) { PlayerSettings.resetAllNetworks(true, app) }
        reset.join(10_000)
        assertFalse("the reset still waits on the shell", reset.isAlive)
        assertEquals(listOf("svc ethernet disable", "svc ethernet enable"), suLog.readLines().drop(before).map { it.substringAfter('\t') })
    }

    @Test
    fun playlistRepeatedWhileAnotherIsHeldIsAcknowledgedWithIt() {
        fun push(syncId: String) = JSONObject().put("action", ContentSyncAck.PUBLISH_CAMPAIGN).put("sync_id", syncId)
        ContentSyncAck.releaseHeld()
        ContentSyncAck.drain(null)
        ContentSyncAck.expect(push("s-new"))
        assertEquals(listOf("held"), ContentSyncAck.holdPending().map { it.getString("status") })
        // The stored playlist again: nothing to apply, and no ack while the other one is held.
        ContentSyncAck.expect(push("s-same"))
        assertNull(ContentSyncAck.unchanged())
        ContentSyncAck.releaseHeld()
        assertEquals(listOf("s-same", "s-new"), ContentSyncAck.drain(null).map { it.getString("sync_id") })
    }

    @Test
    fun reportFields() {
        val app = RuntimeEnvironment.getApplication()
        val details = PlayerInformation(app).collectPlayerInformation()
        assertEquals("player_details", details.getString("action"))
        assertEquals("Version: 1.0.31", details.getString("player_version"))
        assertTrue(details.getJSONObject("cpu_information").getInt("count_cores") > 0)
        listOf("device_model", "memory_information", "hardware_details", "camera_details", "storage_info", "mac_address", "time_zone")
            .forEach { assertTrue(it, details.has(it)) }
        assertEquals("player_state", PlayerInformation(app).collectPlayerState().getString("action"))

        // No revision, no settings report; Fire TV and missing root are said as unsupported.
        assertNull(ConfigurationReport.applied(Setting(volume = 50), fireTv = false, rooted = false))
        val tv = ConfigurationReport.applied(Setting(configuration_revision = 4, volume = 50, apply_app_updates = true), fireTv = true, rooted = false)!!
        assertEquals(4, tv.getInt("revision"))
        assertEquals("unsupported", tv.getJSONObject("results").getJSONObject("volume").getString("status"))
        assertEquals("Silent installs need a rooted device.", tv.getJSONObject("results").getJSONObject("apply_app_updates").getString("message"))
        val rooted = ConfigurationReport.applied(Setting(configuration_revision = 5, volume = 50, apply_app_updates = true), fireTv = false, rooted = true)!!
        assertEquals("applied", rooted.getJSONObject("results").getJSONObject("apply_app_updates").getString("status"))
        assertEquals("unsupported", ConfigurationReport.capabilities(fireTv = false, rooted = false).getJSONObject("settings").getString("apply_app_updates"))
    }
}
