package com.brivatix.ai

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import standin.Backend
import standin.FetchingDownloadManager
import standin.ProjectedScreen
import java.io.File

/**
 * The start (README): runs the app under Robolectric as Android would start it, for
 * -Dlaunch.seconds (default 20), with the log on stdout and each screen printed as it changes.
 * -Dbackend=DIR answers the back end's routes from DIR (standin.Backend), on -Dbackend.port if given
 * (media URLs in command files name it); -Dbroker=URL uses that
 * broker, else a mosquitto is started on loopback; -Dsend=SEC:TOPIC:FILE[,...] sends each command
 * file to TOPIC through the broker SEC seconds after the start; -Dpress=SEC:LABEL[,...] clicks the
 * shown button reading LABEL SEC seconds after the start, as a person at the screen would;
 * -Dtouch=SEC:X:Y[,...] taps the screen at X,Y (fractions of its width and height) SEC seconds after the start;
 * -Dcapture=allow allows screen capture when the player asks the system for it (standin.ProjectedScreen);
 * -Dqualifiers=Q sets Robolectric's device qualifiers (e.g. w960dp-h540dp for the screen size).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FetchingDownloadManager::class, ProjectedScreen::class, ProjectedScreen.ScreenImage::class])
class Launch {
    @Test
    fun start() {
        val seconds = System.getProperty("launch.seconds", "20").toLong()
        val sends = System.getProperty("send").orEmpty().split(',').filter { it.isNotBlank() }
            .map { it.split(':', limit = 3) }.map { (s, t, f) -> Triple(s.toLong() * 1000, t, File(f)) }.toMutableList()
        val presses = System.getProperty("press").orEmpty().split(',').filter { it.isNotBlank() }
            .map { it.split(':', limit = 2) }.map { (s, l) -> s.toLong() * 1000 to l }.toMutableList()
        val touches = System.getProperty("touch").orEmpty().split(',').filter { it.isNotBlank() }
            .map { it.split(':') }.map { (s, x, y) -> Triple(s.toLong() * 1000, x.toFloat(), y.toFloat()) }.toMutableList()
        System.getProperty("qualifiers")?.let { org.robolectric.RuntimeEnvironment.setQualifiers(it) }
        // -Dlisten=FILTER prints what the broker gets on FILTER; -Dboot=true starts the app as the device's boot broadcast does.
        System.getProperty("listen")?.let { f -> listen(f) }
        val queries = System.getProperty("query").orEmpty().split(',').filter { it.isNotBlank() }
            .map { it.split(':', limit = 2) }.map { (s, p) -> s.toLong() * 1000 to p }.toMutableList()
        val runner = if (System.getProperty("boot") == "true") AppRunner().also {
            println("BROADCAST android.intent.action.BOOT_COMPLETED")
            it.app.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED).setPackage(it.app.packageName))
        } else AppRunner().launch()
        var last = ""
        var elapsed = 0L
        runner.run(seconds * 1000) {
            elapsed += 50
            sends.filter { it.first <= elapsed }.forEach {
                println("SEND ${it.third} -> ${it.second}")
                Backend.send(System.getProperty("brivatix.broker.url"), it.second, it.third.readText())
                sends.remove(it)
            }
            presses.filter { it.first <= elapsed }.forEach {
                val button = runner.front?.window?.decorView?.let { v -> shown(v).firstOrNull { b -> b is android.widget.Button && b.text == it.second } }
                println("PRESS ${it.second}${if (button?.performClick() == true) "" else " (not shown)"}")
                presses.remove(it)
            }
            touches.filter { it.first <= elapsed }.forEach {
                runner.front?.let { a ->
                    val (x, y) = a.resources.displayMetrics.let { d -> d.widthPixels * it.second to d.heightPixels * it.third }
                    val t = android.os.SystemClock.uptimeMillis()
                    listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)
                        .forEach { act -> a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, act, x, y, 0)) }
                    println("TOUCH %.0f,%.0f".format(x, y))
                }
                touches.remove(it)
            }
            queries.filter { it.first <= elapsed }.forEach {
                println("IDENTITY query as ${it.second}: ${identity(runner.app, it.second)}")
                queries.remove(it)
            }
            if (System.getProperty("capture") == "allow") runner.front?.let { a ->
                generateSequence { org.robolectric.Shadows.shadowOf(a).nextStartedActivityForResult }
                    .filter { it.intent.component?.className?.endsWith("MediaProjectionPermissionActivity") == true }
                    .forEach {
                        println("CAPTURE allowed")
                        org.robolectric.Shadows.shadowOf(a).receiveResult(it.intent, android.app.Activity.RESULT_OK, ProjectedScreen.consent())
                    }
            }
            val s = runner.screen()
            if (s != last) { println("SCREEN %6.1fs %s".format(elapsed / 1000.0, s)); last = s }
        }
        backend?.requests?.forEach { println("BACKEND ${it.method} /${it.path} ${it.body.take(300)}") }
        runner.stop()
    }

    private fun listen(filter: String) {
        val client = org.eclipse.paho.client.mqttv3.MqttClient(System.getProperty("brivatix.broker.url"), "launch-listen",
            org.eclipse.paho.client.mqttv3.persist.MemoryPersistence())
        client.connect()
        client.subscribe(filter, 1) { t, m -> println("MQTT $t ${String(m.payload).take(300)}") }
    }

    /** The identity provider's answer to [caller], as Android hands the caller's package to the provider. */
    private fun identity(app: android.content.Context, caller: String): String {
        val field = android.content.ContentProvider::class.java.getDeclaredField("mCallingAttributionSource").apply { isAccessible = true }
        val provider = org.robolectric.Robolectric.buildContentProvider(com.brivatix.ai.data.provider.PlayerIdentityProvider::class.java)
            .create(com.brivatix.ai.data.provider.PlayerIdentityProvider.AUTHORITY).get()
        // The caller is an app installed on the device; Android hands the provider its uid and package.
        val uid = 10100 + (caller.hashCode() and 0xff)
        org.robolectric.Shadows.shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply {
            packageName = caller; applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = caller; this.uid = uid }
        })
        org.robolectric.shadows.ShadowBinder.setCallingUid(uid)
        @Suppress("UNCHECKED_CAST")
        (field.get(provider) as ThreadLocal<Any?>).set(android.content.AttributionSource.Builder(uid).setPackageName(caller).build())
        val cursor = provider.query(android.net.Uri.parse("content://${com.brivatix.ai.data.provider.PlayerIdentityProvider.AUTHORITY}/player"), null, null, null, null)
            ?: return "refused (null)".also { org.robolectric.shadows.ShadowBinder.reset() }
        org.robolectric.shadows.ShadowBinder.reset()
        return cursor.use { c -> if (!c.moveToFirst()) "no row" else (0 until c.columnCount).joinToString(" ") { "${c.getColumnName(it)}=${c.getString(it)}" } }
    }

    private fun shown(v: android.view.View): List<android.widget.TextView> = when {
        v.visibility != android.view.View.VISIBLE -> emptyList()
        v is android.widget.TextView -> listOf(v)
        v is android.view.ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        private var broker: Process? = null
        private var backend: Backend? = null

        @BeforeClass @JvmStatic
        fun setUp() {
            ShadowLog.stream = System.out
            if (System.getProperty("broker") != null) System.setProperty("brivatix.broker.url", System.getProperty("broker"))
            else AppRunner.startBroker().let { (p, url) -> broker = p; System.setProperty("brivatix.broker.url", url) }
            System.getProperty("backend")?.let { dir ->
                backend = Backend(File(dir), System.getProperty("backend.port")?.toInt() ?: 0).start()
                System.setProperty("brivatix.api.url", backend!!.url)
                System.setProperty("brivatix.kiosk.url", backend!!.url)
                System.setProperty("brivatix.geo.url", backend!!.url + "geo")
                System.setProperty("brivatix.releases.url", backend!!.url + "player-releases/latest")
            }
            println("broker ${System.getProperty("brivatix.broker.url")}, back end ${System.getProperty("brivatix.api.url")}")
        }

        @AfterClass @JvmStatic
        fun tearDown() {
            backend?.stop()
            broker?.destroy()
        }
    }
}
