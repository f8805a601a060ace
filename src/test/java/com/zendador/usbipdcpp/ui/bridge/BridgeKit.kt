package com.zendador.usbipdcpp.ui.bridge

import android.app.Activity
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.view.View
import android.view.ViewGroup
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.zendador.usbipdcpp.AppTest
import com.zendador.usbipdcpp.MainActivity
import com.zendador.usbipdcpp.stubs.ComputerStandIn
import com.zendador.usbipdcpp.stubs.ShadowTsbridge
import com.zendador.usbipdcpp.tailnet.Tailnet
import com.zendador.usbipdcpp.vault.Vault
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** Shared setup of the bridge tests: a CCID token, the computer behind the tailnet, the fingerprint. */
object BridgeKit {
    const val KEY = "computer-key"

    val token: UsbDevice by lazy {
        val cfg = UsbConfiguration(1, null, 0, 50).apply { setInterfaces(arrayOf(UsbInterface(0, 0, null, 11, 0, 0))) }
        UsbDevice.Builder("/dev/bus/usb/001/004", 0x1234, 0x5678, 0, 0, 0, "Maker", "eToken", "1.00", arrayOf(cfg), "T1",
            false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "T1"
        })
    }

    /** The computer stand-in, reached at the runner's and the DSC tester's tailnet addresses. */
    fun computer() = ComputerStandIn(0, KEY).also {
        ShadowTsbridge.routes.clear()
        ShadowTsbridge.routes["100.64.0.1:3300"] = "127.0.0.1:${it.port}"
        ShadowTsbridge.routes["100.64.0.6:3310"] = "127.0.0.1:${it.port}"
        ShadowTsbridge.failStart = null
        ShadowTsbridge.control = true
    }

    /** MainActivity with the token attached (access granted), the computer's key and [pin] stored. */
    fun app(pin: String? = "2468"): MainActivity {
        val a = AppTest.start().get()
        Vault(a).saveSecret(Tailnet.SECRET_RUNNER, KEY)
        if (pin != null) Vault(a).run { savePin(pinEncryptCipher(), pin) }
        shadowOf(a.usbManager).addOrUpdateUsbDevice(token, true)
        a.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, token))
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

    /** Clicks the last clickable node showing [text] (AppTest.click takes the first). */
    fun clickLast(a: Activity, text: String) {
        fun roots(v: View): List<ViewRootForTest> = listOfNotNull(v as? ViewRootForTest) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
        roots(a.window.decorView).flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
            .last { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true && SemanticsActions.OnClick in n.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        AppTest.frames()
    }
}
