package com.zendador.usbipdcpp.ui.app

import android.Manifest
import android.hardware.usb.UsbManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * The page's window.SBBridge. The WebView calls these methods on its own thread, so whatever
 * touches Compose state or the activity goes to the main thread.
 */
@Suppress("UNUSED_PARAMETER")
fun jsBridge(
    activity: FragmentActivity,
    pendingBid: MutableState<BidRequest?>,
    bridgeTab: MutableIntState,
    bridgeVisible: MutableState<Boolean>,
    usbManager: UsbManager,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    web: MutableState<WebView?>,
    permissionCallback: MutableState<((Boolean) -> Unit)?>,
): Any = object {
    // supported and verified are JSON arrays of token ids; a missing verified list stays null.
    @JavascriptInterface
    fun bid(tenderId: String, title: String, supported: String?, verified: String?) = activity.runOnUiThread {
        pendingBid.value = BidRequest(tenderId, title, list(supported) ?: emptyList(), list(verified))
    }

    @JavascriptInterface
    fun checkDsc() = activity.runOnUiThread { pendingBid.value = BidRequest("", "", checkOnly = true) }

    @JavascriptInterface
    fun openPanel(tab: Int) = activity.runOnUiThread {
        bridgeTab.intValue = tab
        bridgeVisible.value = true
    }

    // Asks for the notification permission where needed, then answers with the FCM token.
    @JavascriptInterface
    fun pushOn() = activity.runOnUiThread {
        val go = { granted: Boolean ->
            if (!granted) pushReply(activity, web, false, null, "denied")
            else {
                Push.setOn(activity, true)
                Push.token { t -> pushReply(activity, web, t != null, t, if (t == null) "no_token" else null, Push.lastError) }
            }
        }
        if (Push.needsPermission(activity)) {
            permissionCallback.value = go
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else go(true)
    }

    @JavascriptInterface
    fun pushOff() {
        Push.setOn(activity, false)
        Push.forget()
    }

    @JavascriptInterface
    fun pushStatus(): String = Push.status(activity)

    @JavascriptInterface
    fun corrRing(on: Boolean) = CorrRing.setOn(activity, on)

    @JavascriptInterface
    fun corrRingStatus(): String = CorrRing.status(activity)

    @JavascriptInterface
    fun corrRingTest() = CorrRing.test(activity)

    // "lock" opens the lock-screen page, anything else the full-screen permission page.
    @JavascriptInterface
    fun corrRingSettings(page: String) = activity.runOnUiThread {
        if (page == "lock") CorrRing.openLockScreenSettings(activity) else CorrRing.openFullScreenSettings(activity)
    }

    @JavascriptInterface
    fun signIn(clientId: String) {
        activity.lifecycleScope.launch { googleSignIn(activity, clientId, web) }
    }

    @JavascriptInterface
    fun keepSession() = SessionKeeper.save(activity)

    // The last shared PDF as {"name", "data" (base64)}, or "" when none arrived.
    @JavascriptInterface
    fun sharedPdf(): String = SharedPdf.json()
}

private fun list(json: String?): List<String>? =
    json?.takeIf { it.isNotBlank() }?.let { s -> JSONArray(s).let { a -> List(a.length()) { a.getString(it) } } }
