package com.zendador.usbipdcpp

import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.core.content.IntentCompat
import androidx.fragment.app.FragmentActivity
import com.zendador.usbipdcpp.ui.app.DeepLink
import com.zendador.usbipdcpp.ui.app.SharedPdf
import com.zendador.usbipdcpp.ui.app.WelraRixApp
import com.zendador.usbipdcpp.ui.bridge.BridgeApp

/**
 * The start: the portal shell, with the USB/IP pieces it hands to the bridge views. Started through
 * the launcher entry [BRIDGE_ENTRY] (an alias in the manifest), it shows the bridge root instead.
 */
class MainActivity : FragmentActivity() {
    lateinit var usbManager: UsbManager
    lateinit var permissionManager: UsbPermissionManager
    lateinit var usbService: UsbService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        usbManager = getSystemService(USB_SERVICE) as UsbManager
        permissionManager = UsbPermissionManager(this, usbManager)
        usbService = UsbService(applicationContext)
        if (intent.component?.className == BRIDGE_ENTRY) {
            setContent { BridgeApp(this, usbManager, permissionManager, usbService) }
            return
        }
        // A share that starts the app arrives before the page exists: the page opens on the import.
        val startUrl = if (intent.action == Intent.ACTION_VIEW) intent.dataString
            else if (sharedPdf(intent)) "https://${BuildConfig.APP_HOST}/abstract-import" else null
        setContent { WelraRixApp(this, usbManager, permissionManager, usbService, startUrl) }
    }

    // launchMode singleTop: links and shares that arrive while the app is open land here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == Intent.ACTION_VIEW) DeepLink.url.value = intent.dataString
        sharedPdf(intent)
    }

    private fun sharedPdf(intent: Intent): Boolean {
        if (intent.action != Intent.ACTION_SEND || intent.type != "application/pdf") return false
        val uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java) ?: return false
        SharedPdf.receive(this, uri)
        return true
    }

    companion object {
        const val BRIDGE_ENTRY = "com.zendador.usbipdcpp.BridgeEntry"
    }
}
