package com.zendador.usbipdcpp.ui.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.zendador.usbipdcpp.BuildConfig
import com.zendador.usbipdcpp.UsbPermissionManager
import com.zendador.usbipdcpp.UsbService
import com.zendador.usbipdcpp.ui.bridge.BridgeApp
import kotlin.jvm.internal.Ref

/**
 * The web app in a WebView, with the USB bridge view shown on top of it when requested
 * through the injected window.SBBridge interface.
 */
val APP_HOST = com.zendador.usbipdcpp.BuildConfig.APP_HOST
val APP_URL = "https://$APP_HOST/home"

@Composable
fun WelraRixApp(
    activity: FragmentActivity,
    usbManager: UsbManager,
    permissionManager: UsbPermissionManager,
    usbService: UsbService,
    /**
     * The page the WebView opens first; null opens [APP_URL].
     */
    startUrl: String? = null,
) {
    // The bid request the bridge view is currently serving, if any.
    val pendingBidState = remember { mutableStateOf<BidRequest?>(null) }
    var pendingBid by pendingBidState
    // The page's WebView, once the factory below has created it.
    val webState = remember { mutableStateOf<WebView?>(null) }
    var web by webState
    // Whether the bridge view is shown without a bid request.
    val bridgeVisibleState = remember { mutableStateOf(false) }
    var bridgeVisible by bridgeVisibleState
    // The tab the bridge view opens on when it is opened without a bid request.
    val bridgeTabState = remember { mutableIntStateOf(2) }
    val bridgeTab by bridgeTabState

    // The page's file-chooser callback, answered by the chooser or by the camera.
    val fileCallbackState = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    var fileCallback by fileCallbackState
    val fileChooserLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data))
        fileCallback = null
    }
    // Waits for the answer to the camera permission request.
    val cameraCallbackState = remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    var cameraCallback by cameraCallbackState
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraCallback?.invoke(granted)
        cameraCallback = null
    }
    // Where the camera writes its photo; handed back to the page as the chosen file.
    val cameraUriState = remember { mutableStateOf<Uri?>(null) }
    val cameraUri by cameraUriState
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val cb = fileCallback ?: return@rememberLauncherForActivityResult
        cb.onReceiveValue(if (success && cameraUri != null) arrayOf(cameraUri!!) else null)
        fileCallback = null
    }
    val permissionCallbackState = remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    var permissionCallback by permissionCallbackState
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionCallback?.invoke(granted)
        permissionCallback = null
    }

    // A link handed in while the app was already open: move the page there.
    val pendingUrl by DeepLink.url.collectAsState()
    LaunchedEffect(pendingUrl) {
        val u = pendingUrl ?: return@LaunchedEffect
        if (isAppUrl(u)) web?.loadUrl(u) else Log.w("SBApp", "ignoring link outside the app host")
        DeepLink.url.value = null
    }

    // A PDF shared into the app: a new arrival moves the page to the abstract import page.
    val shareSeen = remember { SharedPdf.arrivals.value }
    val shareTick by SharedPdf.arrivals.collectAsState()
    LaunchedEffect(shareTick) {
        if (shareTick > shareSeen) web?.loadUrl("https://$APP_HOST/abstract-import")
    }

    // A finished dongle check: hand its result to the page.
    val dscResult by DscReport.latest.collectAsState()
    LaunchedEffect(dscResult) {
        val body = dscResult ?: return@LaunchedEffect
        web?.evaluateJavascript("window.onSBDscCheck && window.onSBDscCheck(${org.json.JSONObject.quote(body)})", null)
    }

    // Bid reports are forwarded to the page as they arrive.
    LaunchedEffect(Unit) {
        BidReport.events.collect { report ->
            web?.evaluateJavascript("window.onSBBid && window.onSBBid(${org.json.JSONObject.quote(report)})", null)
        }
    }
    LaunchedEffect(Unit) {
        BidReport.events.collect(BidAttemptCollector(webState))
    }

    // Back closes the bridge view first. On the page, back leaves the app from the home,
    // login and onboarding pages, and otherwise steps the page back while it can.
    BackHandler(enabled = true) {
        when {
            pendingBid != null -> pendingBid = null
            bridgeVisible -> bridgeVisible = false
            else -> {
                val url = web?.url
                if (url != null) {
                    val path = Uri.parse(url).path ?: ""
                    if (path.trimEnd('/') in setOf("", "/login", "/home", "/onboarding")) {
                        activity.moveTaskToBack(true)
                        return@BackHandler
                    }
                }
                if (web?.canGoBack() == true) web?.goBack() else activity.moveTaskToBack(true)
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(WarmBg)) {
        AndroidView(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            factory = { ctx ->
                WebView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    setBackgroundColor(Color.parseColor("#111210"))
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.userAgentString = "${settings.userAgentString} WelraRixApp/1"
                    CookieManager.getInstance().setAcceptCookie(true)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                    WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
                    // Reloads a page that is still loading when the watchdog fires, at most
                    // twice, so a broken page cannot become a reload loop.
                    val watchdog = Handler(Looper.getMainLooper())
                    val retries = Ref.IntRef()
                    val onStall = Runnable {
                        if (progress < 100 && retries.element < 2) {
                            retries.element++
                            Log.w("SBApp", "page still loading after 25 s, reloading")
                            reload()
                        }
                    }
                    if (Build.VERSION.SDK_INT >= 29) webViewRenderProcessClient = UnresponsiveRenderClient()
                    webViewClient = AppWebViewClient(watchdog, onStall, activity, retries)
                    webChromeClient = AppWebChromeClient(fileCallbackState, activity, takePictureLauncher, cameraUriState, cameraPermissionLauncher, cameraCallbackState, fileChooserLauncher)
                    addJavascriptInterface(jsBridge(activity, pendingBidState, bridgeTabState, bridgeVisibleState, usbManager, permissionLauncher, webState, permissionCallbackState), "SBBridge")
                    // Restore the saved session before the first page load.
                    SessionKeeper.restore(activity)
                    loadUrl(startUrl?.takeIf { isAppUrl(it) } ?: APP_URL)
                    web = this
                }
            },
        )

        val req = pendingBid
        if (req != null) {
            BridgeApp(
                activity = activity, usbManager = usbManager,
                permissionManager = permissionManager, usbService = usbService,
                tender = req, onClose = { pendingBid = null },
                panelOnly = true,
            )
        }
        if (bridgeVisible && pendingBid == null) {
            BridgeApp(
                activity = activity, usbManager = usbManager,
                permissionManager = permissionManager, usbService = usbService,
                tender = null,
                onClose = { bridgeVisible = false },
                initialTab = bridgeTab,
                panelOnly = true,
            )
        }
    }
}

private val WarmBg = androidx.compose.ui.graphics.Color(0xFFFDFDF1)

/** Whether [url] is an https page on the app's own host. */
private fun isAppUrl(url: String): Boolean {
    val u = Uri.parse(url)
    return u.scheme.equals("https", ignoreCase = true) && u.host.equals(APP_HOST, ignoreCase = true)
}

/**
 * Runs [ok] with true if the camera is allowed; otherwise asks for the permission and
 * hands the answer to [ok] once it arrives.
 */
fun FragmentActivity.withCamera(
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    slot: MutableState<((Boolean) -> Unit)?>,
    ok: (Boolean) -> Unit,
) {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED) { ok(true); return }
    slot.value = ok
    launcher.launch(Manifest.permission.CAMERA)
}

/**
 * Sends a reply to the page through window.onSBPush, with an optional token, reason and detail.
 */
fun pushReply(
    activity: FragmentActivity,
    webView: MutableState<WebView?>,
    ok: Boolean,
    token: String?,
    reason: String?,
    detail: String? = null,
) {
    val body = org.json.JSONObject().put("ok", ok).put("version", BuildConfig.VERSION_NAME)
    if (token != null) body.put("token", token)
    if (reason != null) body.put("reason", reason)
    if (detail != null) body.put("detail", detail)
    activity.runOnUiThread {
        webView.value?.evaluateJavascript(
            "window.onSBPush && window.onSBPush(${org.json.JSONObject.quote(body.toString())})", null)
    }
}
