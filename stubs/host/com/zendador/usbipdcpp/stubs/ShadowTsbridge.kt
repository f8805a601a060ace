// Stand-in for the Go tailnet node behind Tsbridge's native methods (a Robolectric shadow). start
// brings the node up; post and stream do real HTTP with the key as "Authorization: Bearer <key>".
// A tailnet address the code names (host:port) reaches this machine only through [routes], filled by
// a test or from -Dtsbridge.routes=100.64.0.1:3300=127.0.0.1:3300,...; any other is unreachable.
package com.zendador.usbipdcpp.stubs

import app.welrarix.tsbridge.LineSink
import app.welrarix.tsbridge.Tsbridge
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Tsbridge::class)
class ShadowTsbridge {
    companion object {
        val routes = ConcurrentHashMap<String, String>().apply {
            System.getProperty("tsbridge.routes")?.split(',')?.filter { '=' in it }
                ?.forEach { put(it.substringBefore('='), it.substringAfter('=')) }
        }
        @Volatile var up = false
        /** False makes status() report a node without its control session. */
        @Volatile var control = true
        /** When set, start fails with this message. */
        @Volatile var failStart: String? = null
        /** The peers array status() reports, as JSON. */
        @Volatile var peers = "[]"
        private val streams = ConcurrentHashMap<Long, HttpURLConnection>()
        private val ids = AtomicLong()

        @JvmStatic @Implementation fun __staticInitializer__() {}

        @JvmStatic @Implementation
        fun start(dataDir: String, hostname: String, controlUrl: String, authKey: String) {
            failStart?.let { throw IOException(it) }
            up = true
            control = true
        }

        @JvmStatic @Implementation fun stop() { up = false }

        @JvmStatic @Implementation fun networkChanged() {}

        @JvmStatic @Implementation fun forward(port: Long, target: String) {}

        @JvmStatic @Implementation
        fun status(): String = """{"up":$up,"control":${up && control},"ip":"${if (up) "100.64.0.9" else ""}","peers":$peers}"""

        @JvmStatic @Implementation
        fun post(url: String, body: String, token: String): String {
            val c = open(url, token)
            c.requestMethod = "POST"
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray()) }
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode}")
            return c.inputStream.use { it.readBytes().decodeToString() }
        }

        @JvmStatic @Implementation
        fun stream(url: String, token: String, sink: LineSink): Long {
            val id = ids.incrementAndGet()
            val conn = runCatching { open(url, token) }
            conn.getOrNull()?.let { streams[id] = it }
            thread(isDaemon = true, name = "tsbridge-stream-$id") {
                val why = try {
                    val c = conn.getOrThrow()
                    if (c.responseCode != 200) "HTTP ${c.responseCode}"
                    else c.inputStream.bufferedReader().useLines { it.forEach(sink::onLine); "stream closed" }
                } catch (e: Exception) { e.message ?: e.toString() }
                streams.remove(id)
                sink.onEnd(why)
            }
            return id
        }

        @JvmStatic @Implementation fun stopStream(id: Long) { streams.remove(id)?.disconnect() }

        private fun open(url: String, token: String): HttpURLConnection {
            val u = URL(url)
            val to = routes["${u.host}:${if (u.port < 0) u.defaultPort else u.port}"]
                ?: throw IOException("no route to ${u.host}")
            return (URL("http://$to${u.file}").openConnection() as HttpURLConnection).apply {
                connectTimeout = 3000
                setRequestProperty("Authorization", "Bearer $token")
            }
        }
    }
}
