/*
 * Tests USB sharing through the running app. Each test starts MainActivity, plugs in a built
 * device, opens the panel on a tab index through the bridge's openPanel, and waits for the USB
 * service to report serverRunning. Tab 3 is driven through its buttons and a raw socket that
 * speaks USB/IP. Tab 1 covers automatic sharing of a class-11 device and the note shown when
 * access is refused. SharedDeviceStore is also checked on its own against the application context.
 */
package com.zendador.usbipdcpp

import android.content.ClipboardManager
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class UsbShareTest {
    /** The app with [dev] attached (USB access already [granted] or not) and the panel open on [tab]. */
    private fun open(tab: Int, dev: UsbDevice, granted: Boolean = true): MainActivity {
        val activity = AppTest.start().get()
        AppTest.attach(activity, dev, granted)
        AppTest.call(AppTest.bridge(activity), "openPanel", tab)
        // On tab 3 the wait also covers the Stop server label, so the first click in each test
        // finds that button on screen.
        AppTest.until { activity.usbService.state.value.serverRunning &&
            (tab != 3 || activity.getString(R.string.stop_server) in AppTest.texts()) }
        return activity
    }

    private fun usbIntent(action: String, dev: UsbDevice) = Intent(action).putExtra(UsbManager.EXTRA_DEVICE, dev)

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test fun advancedTabServesBoundDeviceOverUsbIp() {
        val dev = AppTest.device("/dev/bus/usb/001/002", 8)
        val a = open(3, dev)
        AppTest.click(a.getString(R.string.stop_server))
        AppTest.until { a.getString(R.string.start_server) in AppTest.texts() }
        AppTest.input(a.getString(R.string.port), "3250")
        AppTest.click(a.getString(R.string.start_server))
        AppTest.until { AppTest.texts().any { it.contains("listening on 0.0.0.0:3250") } }
        AppTest.click(a.getString(R.string.bind))
        // bind_success is formatted with the product name, which is "Token" for devices from
        // AppTest.device.
        AppTest.until { toast() == a.getString(R.string.bind_success, "Token") }

        Socket("127.0.0.1", 3250).use { s ->
            DataOutputStream(s.getOutputStream()).apply { writeShort(0x0111); writeShort(0x8005); writeInt(0) }
            val in_ = DataInputStream(s.getInputStream())
            // Reply header: the same version, reply code 0x0005, status 0, then a device count of
            // 1, the device bound above.
            assertEquals(listOf(0x0111, 0x0005, 0, 1), listOf(in_.readUnsignedShort(), in_.readUnsignedShort(), in_.readInt(), in_.readInt()))
            // path[256] busid[32] busnum devnum speed, then ids, bcdDevice, classes, config, interfaces
            val rec = ByteBuffer.wrap(ByteArray(316).also { in_.readFully(it) })
            // busid begins at byte 256, right after the 256-byte path; /dev/bus/usb/001/002 gives
            // bus 1 and device 2, hence "1-2".
            assertEquals("1-2", String(rec.array(), 256, 3))
            // Offsets: busnum 288, devnum 292, speed 296 (skipped), vendor 300, product 302,
            // bcdDevice 304, three class bytes at 306–308, configuration value 309, configuration
            // count 310, interface count 311, then 4-byte interface entries from 312 with the
            // class first. 312 plus 4 for the single interface gives the 316 bytes read.
            // ByteBuffer reads big-endian by default.
            assertEquals(listOf(1, 2, 0x1234, 0x5678, 0x0210, 1, 1, 1, 8), listOf(rec.getInt(288), rec.getInt(292),
                rec.getShort(300), rec.getShort(302), rec.getShort(304), rec[309], rec[310], rec[311], rec[312]).map { it.toInt() })
        }

        AppTest.until { a.getString(R.string.unbind) in AppTest.texts() }
        AppTest.click(a.getString(R.string.unbind))
        AppTest.until { toast() == a.getString(R.string.unbind_success, "Token") }
        AppTest.click(a.getString(R.string.copy))
        AppTest.frames()
        assertEquals(a.getString(R.string.log_copied), toast())
        val clip = a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // The copied log must record the unbind by its busid.
        assertTrue(clip.contains("unbound 1-2"))
    }

    @Test fun invalidPortIsRefused() {
        val a = open(3, AppTest.device("/dev/bus/usb/001/002", 8))
        AppTest.click(a.getString(R.string.stop_server))
        AppTest.until { a.getString(R.string.start_server) in AppTest.texts() }
        // 70000 is above 65535, the highest TCP port, so Start must refuse it with a toast and
        // leave the server stopped.
        AppTest.input(a.getString(R.string.port), "70000")
        AppTest.click(a.getString(R.string.start_server))
        AppTest.frames()
        assertEquals(a.getString(R.string.invalid_port), toast())
        assertFalse(a.usbService.state.value.serverRunning)
    }

    @Test fun boundDeviceDetachShowsToast() {
        val dev = AppTest.device("/dev/bus/usb/001/002", 8)
        val a = open(3, dev)
        AppTest.click(a.getString(R.string.bind))
        AppTest.until { toast() == a.getString(R.string.bind_success, "Token") }
        // The device leaves the shadow manager before the detach broadcast, so a receiver that
        // queries the manager on detach no longer finds it.
        shadowOf(a.usbManager).removeUsbDevice(dev)
        a.sendBroadcast(usbIntent(UsbManager.ACTION_USB_DEVICE_DETACHED, dev))
        AppTest.until { toast() == a.getString(R.string.device_detached, "Token") }
        assertTrue(a.usbService.state.value.boundDevices.isEmpty())
    }

    @Test fun tokenIsSharedOnAttach() {
        val dev = AppTest.device("/dev/bus/usb/001/003", 11)
        // Bind is never pressed here: the class-11 device must be shared and remembered on attach
        // alone.
        val a = open(1, dev)
        // The ✓ mark is a separate text just before "Token shared". If that text is absent,
        // indexOf gives -1 and getOrNull(-2) gives null, so the condition stays false instead of
        // throwing.
        AppTest.until { AppTest.texts().let { it.getOrNull(it.indexOf("Token shared") - 1) == "✓" } }
        assertTrue(SharedDeviceStore(a).isRemembered(dev))
    }

    @Test fun refusedAccessLeavesNote() {
        val dev = AppTest.device("/dev/bus/usb/001/003", 11)
        val a = open(1, dev, granted = false)
        // Delivers the app's own permission-result broadcast with EXTRA_PERMISSION_GRANTED false;
        // setPackage limits it to this app.
        a.sendBroadcast(usbIntent("com.zendador.usbipdcpp.USB_PERMISSION", dev)
            .setPackage(a.packageName).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        AppTest.until { AppTest.texts().any { it.startsWith("USB access was refused") } }
        assertTrue(a.usbService.state.value.boundDevices.isEmpty())
    }

    /**
     * Entries are keyed by vendor and product id. Serials B then A under model 12/3 come back as
     * A, B, and a null serial records model 12/34 with no serials. forgetModel drops every serial
     * of 12/3 while 12/34 stays remembered until clear.
     */
    @Test fun sharedDeviceStoreKeysByModelAndSerial() {
        val store = SharedDeviceStore(RuntimeEnvironment.getApplication())
        store.remember(AppTest.device("/d/1", 8, 12, 3, "B"))
        store.remember(AppTest.device("/d/2", 8, 12, 3, "A"))
        store.remember(AppTest.device("/d/3", 8, 12, 34, null))
        assertEquals(listOf(SharedDeviceStore.RememberedDevice(12, 3, listOf("A", "B")),
            SharedDeviceStore.RememberedDevice(12, 34, emptyList())), store.rememberedDevices())
        store.forgetModel(12, 3)
        assertFalse(store.isRemembered(AppTest.device("/d/1", 8, 12, 3)))
        assertTrue(store.isRemembered(AppTest.device("/d/3", 8, 12, 34)))
        store.clear()
        assertTrue(store.rememberedDevices().isEmpty())
    }
}
