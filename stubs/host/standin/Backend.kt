/*
 * Stand-in for the player's back end (the server that pairs players, takes their reports and sends
 * them commands); the real one is not rebuilt here. It answers every route from a folder it is given:
 * a request for PATH is answered with the file ROOT/PATH or ROOT/PATH.json (a POST to
 * player/connection with ROOT/player/connection.json), with the status in ROOT/PATH.status if that
 * file exists, else 200 and "{}". Media files are served the same way. It records each request it
 * gets (in memory and, one JSON line each, in ROOT/requests.log), and sends a command file to a
 * player's topic through the MQTT broker.
 *
 *   run alone:  java -cp <test class path> standin.Backend ROOT [PORT]
 *   with the app: see README (mvn -Plaunch test -Dbackend=ROOT ...)
 */
package standin

import com.sun.net.httpserver.HttpServer
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class Backend(var root: File, port: Int = 0) {

    data class Request(val method: String, val path: String, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Base URL the app is pointed at; every route of the app lies below it. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path.trimStart('/')
            val bytes = ex.requestBody.readBytes()
            val body = if (bytes.any { it == 0.toByte() }) "<${bytes.size} bytes>" else String(bytes)
            val req = Request(ex.requestMethod, path, body)
            requests += req
            synchronized(this) {
                File(root, "requests.log").appendText(com.google.gson.Gson().toJson(req) + "\n")
            }
            val file = listOf(File(root, path), File(root, "$path.json")).firstOrNull { it.isFile }
            val status = File(root, "$path.status").takeIf { it.isFile }?.readText()?.trim()?.toInt() ?: 200
            val out = file?.readBytes() ?: "{}".toByteArray()
            ex.responseHeaders.add("Content-Type", if (file == null || file.name.endsWith(".json")) "application/json" else "application/octet-stream")
            ex.sendResponseHeaders(status, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
    }

    fun start(): Backend = apply { server.start() }

    fun stop() = server.stop(0)

    /** Requests whose path ends with [route]. */
    fun received(route: String): List<Request> = requests.filter { it.path.endsWith(route) }

    companion object {
        /** Publishes [payload] on [topic] through the broker at [brokerUrl], as the back end does. */
        @JvmStatic
        fun send(brokerUrl: String, topic: String, payload: String, retained: Boolean = false) {
            val client = MqttClient(brokerUrl, "backend-" + System.nanoTime(), MemoryPersistence())
            client.connect(MqttConnectOptions().apply { isCleanSession = true })
            client.publish(topic, MqttMessage(payload.toByteArray()).apply { qos = 1; isRetained = retained })
            client.disconnect()
            client.close()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val backend = Backend(File(args[0]), args.getOrNull(1)?.toInt() ?: 8080).start()
            println("back-end stand-in on ${backend.url}, answering from ${File(args[0]).absolutePath}")
        }
    }
}
