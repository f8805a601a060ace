/*
 * Tests Tailnet with ShadowTsbridge in place, whose static fields set whether the link is up, a
 * start failure message, the control session and the peer list as JSON. The first test shows a
 * failed start on panel tab 1, then a manual connect that lists each peer as name · ip · path, or
 * offline. The second checks that ensureUp rejoins when control is lost.
 */
package com.zendador.usbipdcpp.tailnet

import com.zendador.usbipdcpp.AppTest
import com.zendador.usbipdcpp.stubs.ShadowTsbridge
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TailnetTest {
    @Test fun linkTabConnectsAndListsPeers() {
        val a = AppTest.start().get()
        ShadowTsbridge.up = false
        ShadowTsbridge.failStart = "control server unreachable"
        assertFalse(runBlocking { Tailnet.ensureUp(a) })
        AppTest.call(AppTest.bridge(a), "openPanel", 1)
        assertTrue(AppTest.texts().contains("control server unreachable"))

        ShadowTsbridge.failStart = null
        // The online peer shows its path; the offline one, which has no path, shows "offline" in
        // that place.
        ShadowTsbridge.peers = """[{"name":"desk","ip":"100.64.0.1","online":true,"path":"direct"},{"name":"tester","ip":"100.64.0.6","online":false}]"""
        AppTest.click("Connect now")
        AppTest.until { "Connected (100.64.0.9)" in AppTest.texts() }
        AppTest.until { "desk  ·  100.64.0.1  ·  direct" in AppTest.texts() }
        assertTrue("tester  ·  100.64.0.6  ·  offline" in AppTest.texts())
    }

    @Test fun ensureUpRejoinsWhenControlIsLost() {
        val a = AppTest.start().get()
        ShadowTsbridge.failStart = null
        assertTrue(runBlocking { Tailnet.ensureUp(a) })
        ShadowTsbridge.control = false
        // ensureUp still reports success when control is gone, and control is true again
        // afterwards.
        assertTrue(runBlocking { Tailnet.ensureUp(a) })
        // Only a fresh join brings the control session back.
        assertTrue(ShadowTsbridge.control)
        assertEquals(Tailnet.State(Tailnet.Phase.UP, ip = "100.64.0.9"), Tailnet.state.value)
    }
}
