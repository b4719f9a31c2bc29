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
import java.io.File

/**
 * The start (README): runs the app under Robolectric as Android would start it, for
 * -Dlaunch.seconds (default 20), with the log on stdout and each screen printed as it changes.
 * -Dbackend=DIR answers the back end's routes from DIR (standin.Backend); -Dbroker=URL uses that
 * broker, else a mosquitto is started on loopback; -Dsend=SEC:TOPIC:FILE[,...] sends each command
 * file to TOPIC through the broker SEC seconds after the start.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FetchingDownloadManager::class])
class Launch {
    @Test
    fun start() {
        val seconds = System.getProperty("launch.seconds", "20").toLong()
        val sends = System.getProperty("send").orEmpty().split(',').filter { it.isNotBlank() }
            .map { it.split(':', limit = 3) }.map { (s, t, f) -> Triple(s.toLong() * 1000, t, File(f)) }.toMutableList()
        val runner = AppRunner().launch()
        var last = ""
        var elapsed = 0L
        runner.run(seconds * 1000) {
            elapsed += 50
            sends.filter { it.first <= elapsed }.forEach {
                println("SEND ${it.third} -> ${it.second}")
                Backend.send(System.getProperty("brivatix.broker.url"), it.second, it.third.readText())
                sends.remove(it)
            }
            val s = runner.screen()
            if (s != last) { println("SCREEN %6.1fs %s".format(elapsed / 1000.0, s)); last = s }
        }
        backend?.requests?.forEach { println("BACKEND ${it.method} /${it.path} ${it.body.take(300)}") }
        runner.stop()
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
                backend = Backend(File(dir)).start()
                System.setProperty("brivatix.api.url", backend!!.url)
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
