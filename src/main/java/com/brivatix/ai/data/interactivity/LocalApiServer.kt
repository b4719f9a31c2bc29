package com.brivatix.ai.data.interactivity

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Local HTTP API on port 5544. A raw-socket HTTP/1.1 endpoint that answers with JSON.
 *
 * Endpoints:
 *  - `GET/PUT/POST/DELETE /attribute/<n>[/<value>]`  — read, write or delete a slide attribute.
 *    Value can come from the path segment, a `?value=` query, a JSON body `{"value": …}`, or a
 *    raw text/plain body (PUT/POST). The name may be omitted for GET, which returns the whole
 *    attribute map.
 *  - `/trigger/<value>` — broadcast [ACTION_TRIGGER] with that value.
 *  - `/campaign/current/stop` — broadcast a request to stop the current campaign.
 *  - `/playback/status` — the JSON produced by [status].
 */
object LocalApiServer {
    private const val TAG = "LocalApiServer"
    const val PORT = 5544

    /** Broadcast action fired by `/trigger/`; the value is carried in [EXTRA_VALUE]. */
    const val ACTION_TRIGGER = "com.brivatix.ai.LOCAL_API_TRIGGER"
    const val EXTRA_VALUE = "value"

    /** Limits on a request: the request line is cut to 2 KB and a body over 4 KB is ignored. */
    private const val MAX_REQUEST_LINE = 2048
    private const val MAX_BODY = 4096

    /** Closed at [stop] time; the accept loop then ends via [ServerSocket.accept]'s
     *  SocketException branch. */
    @Volatile private var socket: ServerSocket? = null

    /** Bounded worker pool so a slow handler can't stall the accept loop. */
    private val pool: ExecutorService = Executors.newFixedThreadPool(2)

    /** Called by `/playback/status`. Defaults to an empty status so the server can start
     *  before the host wires anything. */
    @Volatile var status: () -> JSONObject = { JSONObject() }

    /** Read and write access to slide attributes, set by the host. */
    @Volatile var attributes: Attributes? = null

    interface Attributes {
        fun all(): Map<String, Any>
        fun set(values: Map<String, Any?>)
    }

    fun start(context: Context) {
        if (socket != null) return
        val app = context.applicationContext
        Thread({
            try {
                val server = ServerSocket(PORT, 16, InetAddress.getByName(""))
                socket = server
                Log.i(TAG, "Local API listening on 127.0.0.1:$PORT")
                while (!server.isClosed) {
                    val client = server.accept()
                    // Hand off to the bounded worker pool so one slow request can't stall
                    // the accept loop.
                    pool.execute { handle(app, client) }
                }
            } catch (e: SocketException) {
                Log.i(TAG, "Local API stopped: ${e.message}")
            } catch (e: Exception) {
                Log.w(TAG, "Local API unavailable: ${e.message}")
            } finally {
                socket = null
            }
        }, "local-api").apply { isDaemon = true }.start()
    }

    fun stop() {
        try { socket?.close() } catch (_: Exception) {}
        socket = null
    }

    private fun handle(context: Context, client: Socket): Unit = client.use {
        try {
            client.soTimeout = 5000
            val reader = BufferedReader(InputStreamReader(client.getInputStream()))
            val requestLine = reader.readLine()?.take(MAX_REQUEST_LINE) ?: return
            var contentLength = 0
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isEmpty()) break
                if (line.contains("content-length:", ignoreCase = true))
                    contentLength = line.substringAfter(':').trim().toIntOrNull() ?: 0
            }
            val body = if (contentLength in 1..MAX_BODY) {
                val buf = CharArray(contentLength)
                var filled = 0
                // Content-Length counts UTF-8 bytes, which can be more than the characters read.
                var bytes = 0
                while (bytes < contentLength) {
                    val n = reader.read(buf, filled, contentLength - bytes)
                    if (n < 0) break
                    filled += n
                    bytes = String(buf, 0, filled).toByteArray(Charsets.UTF_8).size
                }
                String(buf, 0, filled)
            } else ""
            val parts = requestLine.split(" ")
            val method = parts.getOrNull(0)?.uppercase() ?: ""
            val target = parts.getOrNull(1) ?: ""
            val path = target.substringBefore('?')
            val query = target.substringAfter('?', "")
            val reply = route(context, method, path, query, body)
            respond(client, reply.first, reply.second)
        } catch (e: Exception) {
            Log.w(TAG, "bad request: ${e.message}")
            // Malformed input — drop the connection quietly.
        }
    }

    /** Returns the status + body; the socket plumbing is a thin wrapper around this. */
    internal fun route(
        context: Context?,
        method: String,
        path: String,
        query: String = "",
        requestBody: String = "",
    ): Pair<Int, JSONObject> {
        // /attribute/<name>[/<value>] handles its own methods; the rest accept GET or POST.
        if (path == "/attribute" || path.startsWith("/attribute/"))
            return attribute(method, path, query, requestBody)

        if (method != "GET" && method != "POST")
            return 405 to error("method not allowed")

        if (path.startsWith("/trigger/")) {
            val value = URLDecoder.decode(path.removePrefix("/trigger/"), "UTF-8").trim()
            if (value.isEmpty()) return 400 to error("missing trigger value")
            context?.let {
                LocalBroadcastManager.getInstance(it)
                    .sendBroadcast(Intent(ACTION_TRIGGER).putExtra(EXTRA_VALUE, value))
            }
            Log.i(TAG, "trigger '$value'")
            return 202 to JSONObject().put("accepted", true).put("value", value)
        }
        if (path == "/campaign/current/stop") {
            context?.let {
                LocalBroadcastManager.getInstance(it)
                    .sendBroadcast(Intent("com.brivatix.WEBAPP_STOP_CAMPAIGN"))
            }
            return 202 to JSONObject().put("accepted", true)
        }
        if (path == "/playback/status") return 200 to status()
        return 404 to error("unknown endpoint")
    }

    private fun attribute(method: String, path: String, query: String, body: String): Pair<Int, JSONObject> {
        val attrs = attributes ?: return 503 to error("attributes unavailable")
        val segs = path.removePrefix("/attribute").trim('/').split('/')
            .filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val name = segs.getOrNull(0)
        return when (method) {
            "GET" -> {
                if (name == null) {
                    // No name → return the whole map.
                    200 to JSONObject(attrs.all())
                } else {
                    val v = attrs.all()[name]
                        ?: return 404 to error("no attribute '$name'")
                    200 to JSONObject().put("name", name).put("value", v)
                }
            }
            "PUT", "POST" -> {
                if (name.isNullOrBlank()) return 400 to error("missing attribute name")
                // Path form takes precedence; query form next; body last.
                val value = segs.getOrNull(1)
                    ?: queryValue(query)
                    ?: bodyValue(body)
                    ?: return 400 to error("missing value")
                attrs.set(mapOf(name to value))
                200 to JSONObject().put("name", name).put("value", value)
            }
            "DELETE" -> {
                if (name.isNullOrBlank()) return 400 to error("missing attribute name")
                attrs.set(mapOf(name to null))
                200 to JSONObject().put("name", name).put("deleted", true)
            }
            else -> 405 to error("method not allowed")
        }
    }

    private fun queryValue(query: String): String? =
        query.split('&').firstOrNull { it.startsWith("value=") }
            ?.removePrefix("value=")?.let { URLDecoder.decode(it, "UTF-8") }

    /** Body is either `{"value": …}` JSON or the raw string. Returns the canonical value. */
    private fun bodyValue(body: String): Any? {
        val trimmed = body.trim()
        if (trimmed.isEmpty()) return null
        return try {
            val json = JSONObject(trimmed)
            if (json.has("value")) json.get("value") else trimmed
        } catch (_: Exception) {
            trimmed
        }
    }

    private fun error(message: String): JSONObject = JSONObject().put("error", message)

    private fun respond(client: Socket, status: Int, body: JSONObject) {
        val reason = when (status) {
            200 -> ""; 202 -> "Accepted"; 400 -> "Bad Request"; 404 -> "Not Found"
            503 -> "Service Unavailable"; else -> "Method Not Allowed"
        }
        val data = body.toString().toByteArray(Charsets.UTF_8)
        val head = "HTTP/1.1 $status $reason\r\nContent-Type: application/json\r\n" +
            "Content-Length: ${data.size}\r\nConnection: close\r\n\r\n"
        client.getOutputStream().apply {
            write(head.toByteArray(Charsets.ISO_8859_1))
            write(data)
            flush()
        }
    }
}
