package com.brivatix.ai

import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import standin.Backend
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the tests run the app against, started once per test JVM (the app's Repository keeps the
 * first base URL it reads): a mosquitto on loopback and the back-end stand-in, whose folder each
 * test sets anew with [fresh].
 */
object TestHost {
    val brokerUrl: String by lazy {
        val (process, url) = AppRunner.startBroker()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        System.setProperty("brivatix.broker.url", url)
        url
    }

    val backend: Backend by lazy {
        Backend(Files.createTempDirectory("backend").toFile()).start().also {
            System.setProperty("brivatix.api.url", it.url)
            Runtime.getRuntime().addShutdownHook(Thread { it.stop() })
        }
    }

    /**
     * Points the app at the broker and a back end answering from a new empty folder. Each Robolectric
     * sandbox has its own TestHost, so the settings are set anew for the one in use.
     */
    fun fresh(): File {
        System.setProperty("brivatix.broker.url", brokerUrl)
        System.setProperty("brivatix.api.url", backend.url)
        backend.root = Files.createTempDirectory("backend").toFile()
        backend.requests.clear()
        return backend.root
    }

    /** Writes [text] as the back end's answer for [route] (e.g. "player/connection.json"). */
    fun answer(route: String, text: String) = File(backend.root, route).apply { parentFile.mkdirs(); writeText(text) }

    /** A paired player's record for the back end's player/connection answer. */
    fun pairedPlayer(code: String, settings: String = "{}") = """{"player_code":"$code","platform":"android","paired":true,
        "mac_addresses":"","settings":$settings,"player_name":"Lobby","update_playlist":"","data":{}}"""

    fun send(topic: String, payload: String, retained: Boolean = false) = Backend.send(brokerUrl, topic, payload, retained)

    /** Subscribes to [topic] (wildcards allowed); the list fills with (topic, payload) as messages arrive. */
    fun listen(topic: String): MutableList<Pair<String, String>> {
        val got = CopyOnWriteArrayList<Pair<String, String>>()
        val client = MqttClient(brokerUrl, "test-" + System.nanoTime(), MemoryPersistence())
        client.connect(MqttConnectOptions().apply { isCleanSession = true })
        client.subscribe(topic, 1, IMqttMessageListener { t, m -> got += t to String(m.payload) })
        return got
    }
}
