package com.zendador.usbipdcpp.ui.bridge

import android.hardware.usb.UsbDevice
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.zendador.usbipdcpp.AppTest
import com.zendador.usbipdcpp.MainActivity
import com.zendador.usbipdcpp.stubs.ComputerStandIn
import com.zendador.usbipdcpp.stubs.ShadowTsbridge
import com.zendador.usbipdcpp.tailnet.Tailnet
import com.zendador.usbipdcpp.vault.Vault
import org.robolectric.shadows.ShadowBiometricPrompt

/** Shared setup of the bridge tests: a CCID token, the computer behind the tailnet, the fingerprint. */
object BridgeKit {
    const val KEY = "computer-key"

    val token: UsbDevice by lazy { AppTest.device("/dev/bus/usb/001/004", 11, serial = "T1") }

    /** The computer stand-in, reached at the runner's and the DSC tester's tailnet addresses. */
    fun computer() = ComputerStandIn(0, KEY).also {
        ShadowTsbridge.routes.clear()
        ShadowTsbridge.routes["100.64.0.1:3300"] = "127.0.0.1:${it.port}"
        ShadowTsbridge.routes["100.64.0.6:3310"] = "127.0.0.1:${it.port}"
        ShadowTsbridge.failStart = null
        ShadowTsbridge.control = true
    }

    /** MainActivity with the token [attached] (access granted), the computer's key and [pin] stored. */
    fun app(pin: String? = "2468", attached: Boolean = true): MainActivity {
        val a = AppTest.start().get()
        Vault(a).saveSecret(Tailnet.SECRET_RUNNER, KEY)
        if (pin != null) Vault(a).run { savePin(pinEncryptCipher(), pin) }
        if (attached) AppTest.attach(a, token)
        return a
    }

    /** Passes the fingerprint prompt on screen; the system hands back the prompt's own cipher. */
    fun fingerprint(a: FragmentActivity) {
        AppTest.until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        val vm = ViewModelProvider(a)[BiometricViewModel::class.java]
        val c = BiometricViewModel::class.java
        val crypto = c.getDeclaredMethod("getCryptoObject").apply { isAccessible = true }.invoke(vm)
        val result = BiometricPrompt.AuthenticationResult::class.java.declaredConstructors.single()
            .apply { isAccessible = true }.newInstance(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        c.getDeclaredMethod("setAuthenticationResult", BiometricPrompt.AuthenticationResult::class.java)
            .apply { isAccessible = true }.invoke(vm, result)
        AppTest.frames()
        ShadowBiometricPrompt.reset()
    }
}
