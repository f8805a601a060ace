/*
 * Runs a RelayClient against a local RelayStandIn under the code K7, with the test playing the
 * computer over an OkHttp WebSocket. Frames built by f are one type byte, a four-byte channel id
 * and a payload: type 1 opens a channel, 2 carries data and 3 closes it. The phone turns each
 * opened channel into a TCP connection to its local port and relays bytes both ways. Binary frames
 * sent to the computer collect in got, where next() takes them. tearDown stops every phone, closes
 * the computer socket and closes the relay.
 */
package com.zendador.usbipdcpp.relay

import com.zendador.usbipdcpp.relay.RelayClient.State
import com.zendador.usbipdcpp.stubs.RelayStandIn
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class RelayClientTest {
    private val relay = RelayStandIn()
    private val got = LinkedBlockingQueue<ByteString>()
    private val phones = ArrayList<RelayClient>()
    private var computer: WebSocket? = null

    @After fun tearDown() {
        phones.forEach { it.stop() }
        computer?.close(1000, null)
        relay.close()
    }

    private fun until(c: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!c()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    /**
     * Every phone is recorded, so tearDown stops it even when an assertion fails.
     */
    private fun phone(port: Int) = RelayClient("K7", port, relay.url("phone")).also { phones += it; it.start() }

    private fun computer(): WebSocket = OkHttpClient().newWebSocket(
        Request.Builder().url(relay.url("computer") + "?code=K7").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { got.add(bytes) }
        }).also { computer = it }

    /**
     * Example: f(2, 7, "ab") is 7 bytes: 0x02, then 00 00 00 07 big-endian, then 'a' and 'b'.
     */
    private fun f(type: Int, cid: Int, p: String = "") =
        ByteBuffer.allocate(5 + p.length).put(type.toByte()).putInt(cid).put(p.toByteArray()).array().toByteString()

    /**
     * The !! fails the test if no frame arrives within 5 s.
     */
    private fun next() = got.poll(5, TimeUnit.SECONDS)!!

    @Test fun pairsAndRelaysChannelsBothWays() {
        // Two unaccepted connections fill the accept queue: the phone's first SYN is dropped, so its
        // TCP connect lands about 1 s later, after the DATA below has reached it.
        val usbip = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // With a backlog of 1, these two unaccepted connections leave no room, so the phone's
        // connect waits for a retry.
        val fill = List(2) { Socket(usbip.inetAddress, usbip.localPort) }
        val p = phone(usbip.localPort)
        until { p.state.value == State.WAITING_FOR_COMPUTER }
        val c = computer()
        until { p.state.value == State.COMPUTER_PAIRED }

        // DATA sent before the TCP connect reaches the local server after it, in order.
        c.send(f(1, 7)); c.send(f(2, 7, "ab")); c.send(f(2, 7, "cd"))
        // Gives the three frames time to reach the phone while its connect is still pending.
        Thread.sleep(300)
        // Accepting and closing the two fillers frees the queue, so the phone's retried connect is
        // accepted next.
        repeat(2) { usbip.accept().close() }
        fill.forEach { it.close() }
        val s7 = usbip.accept().apply { soTimeout = 5000 }
        assertEquals("abcd", String(s7.getInputStream().readNBytes(4)))
        s7.getOutputStream().write("xyz".toByteArray())
        var back = ""
        // The reply may arrive split across several frames; each must start with type 2 and
        // channel 7, and payloads are joined until 3 bytes have arrived.
        while (back.length < 3) next().let { assertEquals(f(2, 7).substring(0, 5), it.substring(0, 5)); back += it.substring(5).utf8() }
        assertEquals("xyz", back)

        // T_CLOSE closes that one channel; a T_CLOSE of channel 0 closes them all.
        c.send(f(1, 8))
        val s8 = usbip.accept().apply { soTimeout = 5000 }
        c.send(f(3, 7))
        // -1 is end of stream: only channel 7's socket was closed, since channel 8 still delivers
        // 'q' below.
        assertEquals(-1, s7.getInputStream().read())
        c.send(f(2, 8, "q"))
        assertEquals('q'.code, s8.getInputStream().read())
        c.send(f(3, 0))
        assertEquals(-1, s8.getInputStream().read())
        // Once channel 0 closes every channel, the phone goes back to waiting for a computer.
        until { p.state.value == State.WAITING_FOR_COMPUTER }

        p.stop()
        assertEquals(State.IDLE, p.state.value)
        usbip.close()
    }

    @Test fun channelWithoutLocalServerIsClosedBack() {
        // Binds a free port and releases it at once, so nothing listens there when the phone
        // connects.
        val port = ServerSocket(0).use { it.localPort }
        val p = phone(port)
        val c = computer()
        until { p.state.value == State.COMPUTER_PAIRED }
        c.send(f(1, 3))
        // A failed local connect is answered with a close on the same channel, and detail says
        // why.
        assertEquals(f(3, 3), next())
        assertEquals("USB/IP server is not running on this phone", p.detail.value)
    }

    @Test fun secondPhoneOnTheCodeStopsWithError() {
        val first = phone(1)
        until { first.state.value == State.WAITING_FOR_COMPUTER }
        val second = phone(1)
        // The relay lets one phone hold a code; the second one ends in ERROR.
        until { second.state.value == State.ERROR }
        assertEquals("Another phone took this code", second.detail.value)
        // A quick restart keeps the code: the old socket's late close opens no second connection.
        first.stop(); first.start()
        // 3000 ms is past the 2.5 s reconnect delay, so any reconnect by either phone would
        // already have happened.
        Thread.sleep(3000) // past the 2.5 s reconnect delay
        assertEquals(State.ERROR, second.state.value)
        assertEquals(State.WAITING_FOR_COMPUTER, first.state.value)
    }
}
