// Stand-in for the user's computer: the bid runner (POST /bid, GET /events) and the DSC tester
// (POST /check-dsc -> {"test_id":...}, GET /events?id=) on one plain JDK server. It checks the key
// ("Authorization: Bearer <key>", 401 otherwise), refuses a second run (409) and answers events as
// "data: {json}" lines. By hand: main(port, key).
package com.zendador.usbipdcpp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class ComputerStandIn(port: Int, private val key: String) {
    /** The events a bid run gives, in order. */
    @Volatile var bidEvents = listOf(
        """{"k":"stage","s":"portal"}""", """{"k":"log","m":"open portal"}""", """{"k":"stage","s":"login"}""",
        """{"k":"stage","s":"tender"}""", """{"k":"stage","s":"bid"}""", """{"k":"stage","s":"ready"}""",
        """{"k":"end","ok":true}""",
    )
    /** The events a DSC test gives, in order. */
    @Volatile var dscEvents = listOf(
        """{"k":"stage","s":"queued"}""", """{"k":"stage","s":"attached"}""", """{"k":"stage","s":"signed"}""",
        """{"k":"dsc","ok":true,"subject":"CN=Test Signer"}""", """{"k":"end","ok":true}""",
    )
    /** The last request body per path. */
    val bodies = ConcurrentHashMap<String, String>()
    @Volatile var running = false
    private val tests = ConcurrentHashMap<String, List<String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        createContext("/") { ex -> ex.use { handle(it) } }
        start()
    }
    val port: Int get() = server.address.port

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $key") return reply(ex, 401, """{"error":"bad key"}""")
        val path = ex.requestURI.path
        if (ex.requestMethod == "POST") bodies[path] = ex.requestBody.readBytes().decodeToString()
        val id = ex.requestURI.query?.substringAfter("id=", "")?.takeIf { it.isNotEmpty() }
        when ("${ex.requestMethod} $path") {
            "POST /bid" -> synchronized(this) {
                if (running) return reply(ex, 409, """{"error":"a run is going"}""")
                running = true
                reply(ex, 200, """{"ok":true}""")
            }
            "POST /check-dsc" -> UUID.randomUUID().toString().let { tests[it] = dscEvents; reply(ex, 200, """{"test_id":"$it"}""") }
            "GET /events" -> {
                val events = if (id != null) tests.remove(id) else bidEvents.takeIf { running }
                if (events == null) return reply(ex, 404, "{}")
                ex.responseHeaders.add("Content-Type", "text/event-stream")
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.bufferedWriter().use { w -> events.forEach { w.write("data: $it\n\n"); w.flush() } }
                if (id == null) running = false
            }
            else -> reply(ex, 404, "{}")
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val b = body.toByteArray()
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.write(b)
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val s = ComputerStandIn(args.getOrNull(0)?.toInt() ?: 3300, args.getOrNull(1) ?: "key")
            println("computer stand-in on 127.0.0.1:${s.port}")
            Thread.currentThread().join()
        }
    }
}
