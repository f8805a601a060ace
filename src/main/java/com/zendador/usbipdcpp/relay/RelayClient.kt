package com.zendador.usbipdcpp.relay

import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Phone end of the remote relay.
 *
 * Pure client: the phone only opens a WebSocket to the relay and, per channel,
 * a TCP connection to the local USB/IP server; it never accepts inbound connections.
 */
class RelayClient(
    private val code: String,
    private val usbipPort: Int,
    private val baseUrl: String = "wss://relay-host.example/relay/phone",
) {
    enum class State { IDLE, CONNECTING, WAITING_FOR_COMPUTER, COMPUTER_PAIRED, ERROR }

    private val _state = MutableStateFlow(State.IDLE)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _detail = MutableStateFlow("")
    val detail: StateFlow<String> = _detail.asStateFlow()

    @Volatile private var running = false
    @Volatile private var ws: WebSocket? = null

    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS) // WebSocket: no read timeout
        .build()

    /** One relayed channel to the local USB/IP server. */
    private class Chan {
        var sock: Socket? = null
        val backlog = ArrayList<ByteArray>() // DATA received before TCP connect
        var closed = false
    }
    private val chans = ConcurrentHashMap<Int, Chan>()

    /** No-op if already running. */
    fun start() {
        if (running) return
        running = true
        connect()
    }

    /** Full teardown, back to idle. */
    fun stop() {
        running = false
        ws?.close(1000, "bye")
        ws = null
        closeAll()
        _state.value = State.IDLE
    }

    private fun connect() {
        if (!running) return
        _state.value = State.CONNECTING
        val req = Request.Builder().url("$baseUrl?code=$code").build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                _state.value = State.WAITING_FOR_COMPUTER
                _detail.value = ""
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // A frame is 1 type byte plus a 4-byte big-endian channel id (ByteBuffer's default
                // order). Anything shorter is dropped.
                if (bytes.size < 5) return
                val buf = ByteBuffer.wrap(bytes.toByteArray())
                val type = buf.get().toInt()
                val cid = buf.int
                // A T_CLOSE for channel 0 tears down every channel rather than one.
                when (type) {
                    /* T_DATA */ 2 -> chans[cid]?.let {
                        // The payload follows the 5-byte header, so a 9-byte frame carries 4 data
                        // bytes.
                        writeTo(cid, it, bytes.toByteArray().copyOfRange(5, bytes.size))
                    }
                    /* T_OPEN */ 1 -> openChannel(webSocket, cid)
                    /* T_CLOSE */ 3 -> if (cid == 0) { closeAll(); _state.value = State.WAITING_FOR_COMPUTER } else closeChannel(cid)
                    /* T_PEER UP */ 4 -> _state.value = State.COMPUTER_PAIRED
                }
            }

            // Answering the relay's close frame is what lets onClosed (and so lost) run.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket, code, reason)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(webSocket, -1, t.message ?: "network error")
        })
    }

    private fun lost(socket: WebSocket, code: Int, reason: String) {
        // A socket that stop() and start() have already replaced owns neither the channels nor
        // the reconnect.
        if (running && socket !== ws) return
        // Channels are closed before the running check, so they are released after stop() as well.
        closeAll()
        if (!running) return
        // Close code 4001 ends the reconnect loop for good.
        if (code == 4001) { // code taken by another phone
            _state.value = State.ERROR
            _detail.value = "Another phone took this code"
            running = false
            return
        }
        // A retry follows after 2.5 s. It is skipped if stop() ran meanwhile, and after a new
        // start() that has its own socket.
        _state.value = State.CONNECTING
        _detail.value = reason
        // simple reconnect backoff
        thread(isDaemon = true) { Thread.sleep(2500); if (ws === socket) connect() }
    }

    /** Write a DATA payload to the local USB/IP server, buffering until TCP is up. */
    private fun writeTo(cid: Int, c: Chan, data: ByteArray) {
        // Holding the channel lock keeps these writes from landing between the backlog flush in
        // openChannel, so byte order is preserved.
        synchronized(c) {
            val s = c.sock
            if (s != null) {
                // On failure the socket is closed and the channel's reader ends it, T_CLOSE included.
                runCatching { s.getOutputStream().write(data); s.getOutputStream().flush() }
                    .onFailure { runCatching { s.close() } }
            } else {
                c.backlog.add(data)
            }
        }
    }

    private fun openChannel(ws: WebSocket, cid: Int) {
        val c = Chan(); chans[cid] = c
        thread(isDaemon = true, name = "relay-ch-$cid") {
            val s = try {
                Socket("127.0.0.1", usbipPort)
            } catch (e: Exception) {
                _detail.value = "USB/IP server is not running on this phone"
                chans.remove(cid)
                ws.send(frame(/* T_CLOSE */ 3, cid, ByteArray(0)))
                return@thread
            }
            s.tcpNoDelay = true
            synchronized(c) {
                // closeChannel may run while the connect is pending. Closing the new socket here
                // stops it from leaking, and setting sock only under the lock means writeTo either
                // queues or writes, never both.
                if (c.closed) { runCatching { s.close() }; return@thread }
                c.sock = s
                runCatching {
                    c.backlog.forEach { s.getOutputStream().write(it) }
                    s.getOutputStream().flush()
                }
                c.backlog.clear()
            }
            _state.value = State.COMPUTER_PAIRED
            try {
                val buf = ByteArray(32768)
                val input = s.getInputStream()
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    // send returns false once the WebSocket is closing or its queue is full, which
                    // ends this channel.
                    if (!ws.send(frame(/* T_DATA */ 2, cid, buf.copyOf(n)))) break
                }
            } catch (_: Exception) {
            }
            // remove returns non-null only if closeChannel has not already taken the channel, so
            // the socket is closed and T_CLOSE is sent by just one side.
            if (chans.remove(cid) != null) {
                runCatching { s.close() }
                ws.send(frame(/* T_CLOSE */ 3, cid, ByteArray(0)))
            }
        }
    }

    private fun closeChannel(cid: Int) {
        chans.remove(cid)?.let { c -> synchronized(c) { c.closed = true; runCatching { c.sock?.close() } } }
    }

    private fun closeAll() { chans.keys.toList().forEach { closeChannel(it) } }

    private fun frame(type: Int, cid: Int, payload: ByteArray): ByteString {
        // An empty payload gives a 5-byte frame, as used for T_CLOSE.
        val b = ByteBuffer.allocate(5 + payload.size)
        b.put(type.toByte()).putInt(cid).put(payload)
        return b.array().toByteString()
    }
}
