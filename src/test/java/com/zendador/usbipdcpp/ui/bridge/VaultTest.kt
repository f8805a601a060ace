package com.zendador.usbipdcpp.ui.bridge

import android.content.Intent
import com.zendador.usbipdcpp.AppTest
import com.zendador.usbipdcpp.MainActivity
import com.zendador.usbipdcpp.stubs.ShadowTsbridge
import com.zendador.usbipdcpp.tailnet.Tailnet
import com.zendador.usbipdcpp.vault.Vault
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class VaultTest {
    @Test fun bridgeEntrySavesLoginAndConnectionThatTheBidUses() {
        val computer = BridgeKit.computer()
        val entry = AppTest.start(Intent().setClassName(RuntimeEnvironment.getApplication(), MainActivity.BRIDGE_ENTRY))
        val a = entry.get()
        val vault = Vault(a)
        // The link key is saved before the Vault opens, so its field shows the saved hint and
        // keeps "link-0" after Save.
        vault.saveSecret(Tailnet.SECRET_KEY, "link-0")
        AppTest.click("Vault")
        assertTrue(AppTest.texts().contains("Link key (saved, type to replace)"))
        AppTest.input("Link and keys helper address", " 100.64.0.7 ")
        AppTest.input("Computer key", " ${BridgeKit.KEY} ")
        AppTest.click("Save")
        assertTrue(AppTest.texts().contains("Saved on this phone."))
        // The address and key are stored trimmed, without the spaces typed around them.
        assertEquals(listOf("100.64.0.7", "link-0", BridgeKit.KEY),
            listOf(Tailnet.signer(a), vault.loadSecret(Tailnet.SECRET_KEY), vault.loadSecret(Tailnet.SECRET_RUNNER)))

        // The user name loses its trailing space, but the password keeps its inner space.
        AppTest.input("User name", "alice ")
        AppTest.input("Password", "p4 ss")
        // The second Save button is the one for the login.
        AppTest.click("Save", last = true)
        assertTrue(AppTest.texts().containsAll(listOf("Login saved.", "Saved for alice")))
        assertEquals("alice" to "p4 ss", vault.loadLogin())
        AppTest.click("Delete")
        assertTrue(AppTest.texts().contains("Login deleted."))
        assertNull(vault.loadLogin())
        // The bridge entry is torn down before the page starts.
        entry.pause().stop().destroy()

        // The page's bid reaches the computer at the address and with the key saved above.
        ShadowTsbridge.routes["100.64.0.7:3300"] = "127.0.0.1:${computer.port}"
        val page = AppTest.start().get()
        AppTest.attach(page, BridgeKit.token)
        AppTest.call(AppTest.bridge(page), "bid", "T-81", "", null, null)
        AppTest.until { computer.bodies["/bid"] != null }
        computer.stop()
        assertEquals("T-81", JSONObject(computer.bodies["/bid"]!!).getString("tender_id"))
    }

    @Test fun pinIsStoredTestedAndDeletedBehindThePrompt() {
        val a = AppTest.start().get()
        AppTest.call(AppTest.bridge(a), "openPanel", 2)
        assertTrue(AppTest.texts().contains("Token PIN"))
        AppTest.click("Store PIN")
        AppTest.click("Continue")
        AppTest.input("PIN", "13579")
        AppTest.click("Lock it")
        BridgeKit.fingerprint(a)
        assertTrue(AppTest.texts().containsAll(listOf("PIN stored.", "PIN stored. Locked behind your fingerprint.")))

        AppTest.click("Test unlock")
        BridgeKit.fingerprint(a)
        // 13579 has 5 digits, and the PIN itself is not shown.
        assertTrue(AppTest.texts().contains("Unlocked: 5 digits (not shown)."))
        AppTest.click("Test unlock")
        AppTest.until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled by you")
        AppTest.until { AppTest.texts().contains("Cancelled by you") }

        AppTest.click("Delete PIN")
        assertTrue(AppTest.texts().contains("PIN deleted."))
        assertFalse(Vault(a).hasPin())
    }
}
