package com.zendador.usbipdcpp.ui.bridge

import com.zendador.usbipdcpp.AppTest
import com.zendador.usbipdcpp.stubs.ShadowTsbridge
import com.zendador.usbipdcpp.tailnet.Tailnet
import com.zendador.usbipdcpp.ui.app.BidReport
import com.zendador.usbipdcpp.ui.app.DscReport
import com.zendador.usbipdcpp.vault.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BidCockpitTest {
    private val computer = BridgeKit.computer()

    @After fun stop() = computer.stop()

    /**
     * Only a prefix is matched, so a text such as the lost-link message passes whatever follows
     * the given words.
     */
    private fun shows(prefix: String) = AppTest.until { AppTest.texts().any { it.startsWith(prefix) } }

    @Test fun bidRunsToReadyOnTheComputer() {
        val reports = mutableListOf<JSONObject>()
        // Dispatchers.Unconfined runs the collector at once up to its first suspension, so it is
        // already collecting before the bid is called.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { BidReport.events.collect { reports += JSONObject(it) } }
        val a = BridgeKit.app(attached = false)
        // The tender comes before the token: the run waits and reads the token plugged in then.
        AppTest.call(AppTest.bridge(a), "bid", "T-77", "Road works", """["1234:5678"]""", """["1234:5678"]""")
        AppTest.attach(a, BridgeKit.token)
        BridgeKit.fingerprint(a)
        shows("Bid pages are open")
        AppTest.frames()
        job.cancel()
        val sent = JSONObject(computer.bodies["/bid"]!!)
        assertEquals(listOf("T-77", "2468"), listOf(sent.getString("tender_id"), sent.getString("token_pin")))
        assertEquals(listOf("ready", "ready", "1234:5678"), reports.last().run { listOf(getString("stage"), getString("state"), getString("usb_id")) })
        assertTrue(AppTest.texts().contains("Opening the portal"))
    }

    @Test fun dscCheckReportsGoodAndFailedResults() {
        DscReport.latest.value = null
        val a = BridgeKit.app()
        AppTest.call(AppTest.bridge(a), "checkDsc")
        BridgeKit.fingerprint(a)
        shows("Your DSC works")
        assertTrue(AppTest.texts().contains("DSC works: CN=Test Signer"))
        assertEquals("""{"ok":true,"subject":"CN=Test Signer","usb_id":"1234:5678"}""", DscReport.latest.value)

        // The failing test still ends with ok true, so the result comes from the dsc event's ok
        // and reason and not from the end event.
        computer.dscEvents = listOf("""{"k":"stage","s":"attached"}""", """{"k":"dsc","ok":false,"reason":"Certificate expired"}""", """{"k":"end","ok":true}""")
        AppTest.click("✕")
        AppTest.call(AppTest.bridge(a), "checkDsc")
        BridgeKit.fingerprint(a)
        shows("Certificate expired")
        assertEquals(false, JSONObject(DscReport.latest.value!!).getBoolean("ok"))
    }

    @Test fun unsupportedTokenStopsBeforeThePin() {
        val a = BridgeKit.app()
        // The allowed list names only 0001:0002, so the attached token is refused before any
        // fingerprint prompt opens.
        AppTest.call(AppTest.bridge(a), "bid", "T-78", "", """["0001:0002"]""", null)
        shows("This token (1234:5678) is not supported yet.")
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test fun computerAnswersGiveTheirPhoneTexts() {
        val a = BridgeKit.app(pin = null)
        computer.running = true
        AppTest.call(AppTest.bridge(a), "bid", "T-79", "", null, null)
        shows("A bid session is already running on your computer.")

        computer.running = false
        Vault(a).saveSecret(Tailnet.SECRET_RUNNER, "old-key")
        AppTest.click("Try again")
        shows("The computer did not accept this phone's key (check Vault > Connection).")

        ShadowTsbridge.routes.clear()
        AppTest.click("Try again")
        shows("Cannot reach your computer (no route to 100.64.0.1). Is the runner started?")
    }

    @Test fun lostComputerStopsTheBid() {
        // These events have no end event, so the stream just closes and the sink ends with "stream
        // closed".
        computer.bidEvents = listOf("""{"k":"stage","s":"login"}""", """{"k":"log","m":"[runner] DSC Login"}""")
        val a = BridgeKit.app(pin = null)
        AppTest.call(AppTest.bridge(a), "bid", "T-80", "", null, null)
        shows("Lost the link to your computer (stream closed)")
        assertTrue(AppTest.texts().contains("Signing in with your token"))
    }

    @Test fun friendlyTurnsTerminalLinesIntoPhoneWords() {
        // Colour codes, clock times and bracketed tags are stripped, tracebacks and jnlp fetches
        // give null, an empty remainder gives null, and an 80-character line is cut to 64.
        assertEquals("Opening the bid pages", friendly("\u001b[32m10:01:02 [bid] Proceed For Bid\u001b[0m"))
        assertEquals("Signing in with your token", friendly("DSC Login >>>"))
        assertEquals("Searching for your tender", friendly("jnlp-event Search Active Tenders"))
        assertNull(friendly("Traceback (most recent call last):"))
        assertNull(friendly("fetch signData.jnlp"))
        assertEquals("Captcha solved", friendly("10:01:02 [runner] [tab2] Captcha solved"))
        assertNull(friendly("[runner]   "))
        assertEquals(64, friendly("x".repeat(80))!!.length)
        // An unknown stage such as "what" falls back to 0, the same index as "pin".
        assertEquals(listOf(0, 2, 5, 7, 0), listOf("pin", "dsc", "signed", "ready", "what").map { stageIndex(it) })
    }
}
