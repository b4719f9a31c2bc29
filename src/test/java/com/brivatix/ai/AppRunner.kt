package com.brivatix.ai

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.brivatix.ai.ui.activity.LandingActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/**
 * Plays Android's part for the app under Robolectric: starts the launcher activity, then every
 * activity and service the app starts, runs the main looper in step with the wall clock, and tells
 * what the screen shows.
 */
class AppRunner {
    val app = RuntimeEnvironment.getApplication()
    val activities = mutableListOf<ActivityController<out Activity>>()
    val services = mutableMapOf<String, ServiceController<out Service>>()

    /** Starts the launcher activity on a device set up as a player: overlay allowed, accessibility on. */
    fun launch(): AppRunner = apply {
        ShadowSettings.setCanDrawOverlays(true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${app.packageName}.data.service.MqttClientService")
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(app, LandingActivity::class.java).setAction(Intent.ACTION_MAIN)
        start(intent)
    }

    /** The activity in front, if any. */
    val front: Activity? get() = activities.lastOrNull { !it.get().isFinishing && !it.get().isDestroyed }?.get()

    /** Runs the main looper for [ms] of clock time, letting background threads run alongside. */
    fun run(ms: Long, onStep: (() -> Unit)? = null) {
        var left = ms
        while (left > 0) {
            val step = minOf(50L, left)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            pump()
            onStep?.invoke()
            left -= step
        }
    }

    /** Runs until [cond] holds or [ms] pass; returns whether it held. */
    fun until(ms: Long, cond: () -> Boolean): Boolean {
        var left = ms
        while (left > 0) {
            if (cond()) return true
            run(100); left -= 100
        }
        return cond()
    }

    private fun pump() {
        val sh = shadowOf(app)
        while (true) {
            val next = sh.nextStartedActivity ?: break
            start(next)
        }
        while (true) {
            val next = sh.nextStartedService ?: break
            val name = next.component?.className ?: continue
            val sc = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, next).create()
            }
            sc.withIntent(next).startCommand(0, services.size)
        }
        activities.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }

    private fun start(intent: Intent) {
        val name = intent.component?.className ?: return println("SYSTEM SCREEN ${intent.action}")
        @Suppress("UNCHECKED_CAST")
        val cls = runCatching { Class.forName(name) as Class<Activity> }.getOrNull() ?: return println("SYSTEM SCREEN $name")
        activities.lastOrNull { !it.get().isFinishing }?.pause()
        activities += Robolectric.buildActivity(cls, intent).setup()
    }

    /** The front activity, the fragments it shows and the texts on screen, on one line. */
    fun screen(): String {
        val a = front ?: return "(no activity)"
        val frags = (a as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty().flatMap { names(it) }
        val texts = mutableListOf<String>()
        texts(a.window.decorView, texts)
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            ?.let { d -> mutableListOf<String>().also { texts(d, it) }.filter { it.isNotBlank() } }
        return "${a.javaClass.simpleName} $frags ${texts.filter { it.isNotBlank() }}" + (dialog?.let { " dialog $it" } ?: "")
    }

    private fun names(f: Fragment): List<String> =
        if (!f.isAdded) emptyList() else listOf(f.javaClass.simpleName) + f.childFragmentManager.fragments.flatMap { names(it) }

    private fun texts(v: View, out: MutableList<String>) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
    }

    fun stop() {
        activities.reversed().filter { !it.get().isDestroyed }.forEach { runCatching { it.pause().stop().destroy() } }
        services.values.forEach { runCatching { it.destroy() } }
    }

    companion object {
        fun freePort(): Int = ServerSocket(0).use { it.localPort }

        /** Starts Debian's mosquitto on a free loopback port; returns the process and its URL. */
        fun startBroker(): Pair<Process, String> {
            val port = freePort()
            val bin = listOf("/usr/sbin/mosquitto", "/usr/bin/mosquitto").firstOrNull { File(it).canExecute() } ?: "mosquitto"
            val p = ProcessBuilder(bin, "-p", port.toString()).redirectErrorStream(true)
                .redirectOutput(File(System.getProperty("java.io.tmpdir"), "mosquitto-$port.log")).start()
            val deadline = System.currentTimeMillis() + 5000
            while (System.currentTimeMillis() < deadline) {
                if (runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess) break
                Thread.sleep(50)
            }
            return p to "tcp://127.0.0.1:$port"
        }
    }
}
