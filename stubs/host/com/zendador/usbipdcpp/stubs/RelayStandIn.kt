package com.zendador.usbipdcpp.stubs

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Stand-in for the remote relay (none exists here): a WebSocket server on 127.0.0.1 (OkHttp's
 * MockWebServer) pairing /relay/phone?code= with /relay/computer?code=. It sends the phone a peer-up
 * frame (type 4) once the computer is there, passes binary frames between the two ends, and closes a
 * second end on a taken code with 4001.
 */
class RelayStandIn : AutoCloseable {
    private val server = MockWebServer()
    private val phones = ConcurrentHashMap<String, WebSocket>()
    private val computers = ConcurrentHashMap<String, WebSocket>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                return MockResponse().withWebSocketUpgrade(End(url.queryParameter("code")!!, url.encodedPath.endsWith("/phone")))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** WebSocket URL of one end, "phone" or "computer", without the code. */
    fun url(end: String) = "ws://127.0.0.1:${server.port}/relay/$end"

    override fun close() = server.shutdown()

    private inner class End(val code: String, phone: Boolean) : WebSocketListener() {
        private val mine = if (phone) phones else computers
        private val other = if (phone) computers else phones

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (mine.putIfAbsent(code, webSocket) != null) return run { webSocket.close(4001, "code taken") }
            val p = phones[code]
            if (p != null && computers[code] != null) p.send(byteArrayOf(4, 0, 0, 0, 0).toByteString())
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { other[code]?.send(bytes) }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            mine.remove(this.code, webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { mine.remove(code, webSocket) }
    }
}
