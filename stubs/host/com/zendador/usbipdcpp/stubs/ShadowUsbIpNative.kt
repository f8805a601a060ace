// Stand-in for the C++ USB/IP engine behind UsbIpNative's native methods (a library that can't be
// had here): a Robolectric shadow that listens on the port, keeps the bound devices, answers a
// USB/IP device-list request (OP_REQ_DEVLIST) with them and logs through the LogCallback.
package com.zendador.usbipdcpp.stubs

import android.hardware.usb.UsbDevice
import com.zendador.usbipdcpp.LogCallback
import com.zendador.usbipdcpp.UsbIpNative
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Companion state is shared by every call: load resets it, startServer replaces whatever listener
 * the JVM-wide slot holds, and bindDevice and unbindDevice edit a map keyed by device name that
 * each list reply copies.
 */
@Implements(UsbIpNative::class)
class ShadowUsbIpNative {
    companion object {
        // The listening socket sits in a JVM-wide slot: a sandbox other than this one may have left
        // its own engine listening, and a port is JVM-wide too.
        private const val SLOT = "usbip.standin.server"
        private val devices = ConcurrentHashMap<String, UsbDevice>()
        @Volatile private var log: LogCallback? = null

        /** A load is a fresh engine: nothing bound, nothing listening. */
        @JvmStatic @Implementation
        fun load(): Boolean {
            stopServer()
            devices.clear()
            log = null
            return true
        }

        @JvmStatic @Implementation
        fun setLogCallback(callback: LogCallback?) {
            log = callback
        }

        @JvmStatic @Implementation
        fun startServer(port: Int): Boolean {
            closeSlot()
            val server = ServerSocket()
            try {
                server.reuseAddress = true
                server.bind(InetSocketAddress(port))
            } catch (e: Exception) {
                server.close()
                info("failed to listen on port $port: ${e.message}")
                return false
            }
            System.getProperties()[SLOT] = server
            thread(isDaemon = true, name = "usbip-standin") {
                while (true) {
                    val client = try { server.accept() } catch (e: Exception) { break }
                    thread(isDaemon = true) { serve(client) }
                }
            }
            info("usbip server listening on 0.0.0.0:$port")
            return true
        }

        @JvmStatic @Implementation
        fun stopServer() {
            if (closeSlot()) info("usbip server stopped")
        }

        @JvmStatic @Implementation
        fun bindDevice(fd: Int, device: UsbDevice): Int {
            if (devices.putIfAbsent(device.deviceName, device) != null) return UsbIpNative.ERROR_DEVICE_IN_USE
            info("bound ${busId(device)} (%04x:%04x, fd $fd)".format(device.vendorId, device.productId))
            return 0
        }

        @JvmStatic @Implementation
        fun unbindDevice(deviceName: String): Int {
            val device = devices.remove(deviceName) ?: return UsbIpNative.ERROR_DEVICE_NOT_FOUND
            info("unbound ${busId(device)}")
            return 0
        }

        private fun closeSlot(): Boolean {
            val old = System.getProperties().remove(SLOT) as? AutoCloseable ?: return false
            old.close()
            return true
        }

        private fun info(message: String) = log?.onLog(2, message)

        // "/dev/bus/usb/001/002" is bus 1, device 2.
        private fun busDev(d: UsbDevice): Pair<Int, Int> {
            val parts = d.deviceName.split('/')
            return (parts.getOrNull(parts.size - 2)?.toIntOrNull() ?: 0) to (parts.last().toIntOrNull() ?: 0)
        }

        private fun busId(d: UsbDevice) = busDev(d).let { "${it.first}-${it.second}" }

        // Answers one OP_REQ_DEVLIST; other requests are not served.
        private fun serve(client: Socket) = client.use {
            val input = DataInputStream(it.getInputStream())
            val version = input.readUnsignedShort()
            val code = input.readUnsignedShort()
            input.readInt()
            // Only OP_REQ_DEVLIST gets an answer, and the connection then closes; OP_REQ_IMPORT
            // (0x8003) or any other request just has its socket closed, whereas a USB/IP server
            // attaches the device on import and keeps that connection open for URB traffic.
            if (version != 0x0111 || code != 0x8005) return@use
            info("OP_REQ_DEVLIST from ${it.inetAddress.hostAddress}")
            val out = DataOutputStream(it.getOutputStream())
            val list = devices.values.toList()
            out.writeShort(0x0111); out.writeShort(0x0005); out.writeInt(0)
            out.writeInt(list.size)
            for (d in list) {
                val (bus, dev) = busDev(d)
                val config = if (d.configurationCount > 0) d.getConfiguration(0) else null
                out.write(fixed(d.deviceName, 256))
                out.write(fixed(busId(d), 32))
                out.writeInt(bus); out.writeInt(dev)
                out.writeInt(3) // UsbDevice does not tell the speed: high speed
                out.writeShort(d.vendorId); out.writeShort(d.productId); out.writeShort(bcd(d.version))
                out.writeByte(d.deviceClass); out.writeByte(d.deviceSubclass); out.writeByte(d.deviceProtocol)
                out.writeByte(config?.id ?: 0); out.writeByte(d.configurationCount)
                out.writeByte(config?.interfaceCount ?: 0)
                for (i in 0 until (config?.interfaceCount ?: 0)) {
                    val itf = config!!.getInterface(i)
                    out.writeByte(itf.interfaceClass); out.writeByte(itf.interfaceSubclass)
                    out.writeByte(itf.interfaceProtocol); out.writeByte(0)
                }
            }
            out.flush()
        }

        private fun fixed(s: String, size: Int) = s.toByteArray().copyOf(size)

        // "2.10" is 0x0210.
        private fun bcd(version: String?): Int = runCatching {
            val (major, minor) = version!!.split('.')
            (major.toInt(16) shl 8) or minor.padEnd(2, '0').take(2).toInt(16)
        }.getOrDefault(0)
    }
}
