package com.brivatix.ai.remote

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import com.brivatix.ai.TestHost
import com.brivatix.ai.data.mqtt.MqttClientHelper
import com.brivatix.ai.data.projection.MediaProjectionApi
import com.brivatix.ai.data.remote.MAX_FRAME_BYTES
import com.brivatix.ai.data.remote.RemoteControl
import com.brivatix.ai.data.screencapture.RemoteViewMode
import com.brivatix.ai.data.service.ScreenCaptureManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ProjectedScreen
import java.io.File
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.concurrent.thread

/** The frame rules of remote view: size and quality per mode, the size cap, the pace. */
@RunWith(RobolectricTestRunner::class)
class RemoteFrameRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun frameSizeFollowsTheModeAndOversizedFramesAreDropped() {
        assertEquals(640 to 360, RemoteViewMode.LOW.dimensions(1920, 1080))
        assertEquals(360 to 640, RemoteViewMode.LOW.dimensions(1080, 1920))
        assertEquals(1920 to 1080, RemoteViewMode.HIGH.dimensions(3840, 2160))
        assertEquals("never enlarged", 320 to 240, RemoteViewMode.HIGH.dimensions(320, 240))
        assertEquals("no side rounds to 0", 640 to 1, RemoteViewMode.LOW.dimensions(5000, 1))

        // The mode is read per frame, so a resolution change applies to the next frame.
        var mode = RemoteViewMode.LOW
        val capture = ScreenCaptureManager(app.cacheDir) { mode }
        val screen = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)
        assertEquals(640 to 360, jpegSize(capture.convertBitmapToBase64(screen)!!))
        mode = RemoteViewMode.HIGH
        assertEquals(1920 to 1080, jpegSize(capture.convertBitmapToBase64(screen)!!))

        // Frames go out plain (sender android) without a session key; one above MAX_FRAME_BYTES is dropped.
        val code = "RF" + System.nanoTime().toString(36).uppercase().takeLast(6)
        val frames = TestHost.listen("$code/remote/v2/frame")
        val events = TestHost.listen("$code/remote/v2/event")
        val mqtt = MqttClientHelper(app)
        mqtt.connect({}, {}, { _, _ -> }, code)
        assertTrue(waitFor { mqtt.isConnected })
        val control = RemoteControl(app, mqtt) { code }
        control.open(JSONObject().put("stream_id", "s-$code"))
        control.frame("A".repeat((MAX_FRAME_BYTES / 3 + 1) * 4), 1L, keyFrame = false)
        control.frame(capture.convertBitmapToBase64(screen)!!, 2L, keyFrame = false)
        assertTrue(waitFor { frames.isNotEmpty() })
        val sent = JSONObject(frames.single().second)
        assertEquals("android", sent.getString("sender"))
        assertEquals(2L, sent.getLong("ts"))
        control.stop("done")
        assertTrue(waitFor { events.isNotEmpty() })
        assertEquals(1, JSONObject(events.single().second).getInt("frames"))
        mqtt.disconnect({}, {})
    }

    @Test
    fun captureKeepsOnlyTheNewestFrameWhileTheSenderIsBusyAndRootCaptureStopsAtItsFirstFailure() {
        // The projection's frames: while one is being sent, only the newest one waits.
        val api = object : MediaProjectionApi(app, ProjectedScreen.consent(), Activity.RESULT_OK) {
            @Volatile var listener: MediaProjectionApi.IScreenCapture? = null
            override fun setNewScreenListener(screenCapture: MediaProjectionApi.IScreenCapture?) { listener = screenCapture }
            override fun start() {}
            override fun stop() {}
            override fun isActive() = true
        }
        val capture = ScreenCaptureManager(app.cacheDir) { RemoteViewMode.LOW }
        val got = CopyOnWriteArrayList<Bitmap>()
        val busy = CompletableDeferred<Unit>()
        val sender = thread {
            runBlocking {
                capture.projectionFrames(api) {}.take(2).collect { (bitmap, _) ->
                    got += bitmap
                    if (got.size == 1) busy.await()
                }
            }
        }
        val frames = (1..4).map { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888) }
        waitFor { api.listener != null }
        api.listener!!.onScreenCaptured(frames[0])
        waitFor { got.size == 1 }
        frames.drop(1).forEach { api.listener!!.onScreenCaptured(it) }
        busy.complete(Unit)
        waitFor { got.size == 2 }
        sender.join(2000)
        assertEquals(listOf(frames[0], frames[3]), got.toList())

        // Root capture: su (the stand-in) is asked for one screencap; no image ends the frames with the reason.
        val log = File(System.getenv("BRIVATIX_SU_LOG"))
        val mark = if (log.exists()) log.readLines().size else 0
        val reasons = mutableListOf<String>()
        val rootFrames = runBlocking { capture.rootFrames(500L) { reasons += it }.toList() }
        assertEquals(emptyList<Any>(), rootFrames)
        assertEquals(listOf("root capture produced no image"), reasons)
        assertEquals(listOf("screencap -p ${File(app.cacheDir, "remote-view.png").absolutePath}"),
            log.readLines().drop(mark).map { it.substringAfter('\t') })
    }

    private fun jpegSize(base64: String) =
        ImageIO.read(Base64.getDecoder().decode(base64).inputStream()).let { it.width to it.height }

    /** Runs the main looper until [cond] holds (5 s at most). */
    private fun waitFor(cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        return cond()
    }
}
