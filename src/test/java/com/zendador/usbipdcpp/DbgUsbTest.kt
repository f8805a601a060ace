package com.zendador.usbipdcpp

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DbgUsbTest {
    @Test fun dbg() {
        val a = AppTest.start().get()
        println("DBG0 " + AppTest.texts() + " " + a.usbService.state.value)
        AppTest.call(AppTest.bridge(a), "openPanel", 3)
        repeat(20) { AppTest.frames(); Thread.sleep(50) }
        println("DBG1 " + AppTest.texts() + " " + a.usbService.state.value)
        AppTest.call(AppTest.bridge(a), "openPanel", 1)
        repeat(20) { AppTest.frames(); Thread.sleep(50) }
        println("DBG2 " + AppTest.texts() + " " + a.usbService.state.value)
    }
}
