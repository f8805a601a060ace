package com.zendador.usbipdcpp.ui.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.FragmentActivity

import kotlin.jvm.internal.Ref

class AppWebViewClient(
    private val loadHandler: Handler,
    private val reloadIfStuck: Runnable,
    private val activity: FragmentActivity,
    private val stuckTries: Ref.IntRef,
) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // Watchdog: a webpage that neither finishes nor fails leaves the user on a spinner
        // forever. Re-arm the stuck-load check for every new page.
        loadHandler.removeCallbacks(reloadIfStuck)
        // Removing first keeps one pending check; it fires 25 s after the latest page start unless
        // onPageFinished cancels it.
        loadHandler.postDelayed(reloadIfStuck, 25000L)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        loadHandler.removeCallbacks(reloadIfStuck)
        // A completed load clears the shared stuck-try count used by the watchdog.
        stuckTries.element = 0
        CookieManager.getInstance().flush()   // persist session cookies immediately
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // The renderer process died. Returning true keeps the app alive instead of
        // crashing; restart the activity so the page is rebuilt from a fresh view.
        Log.w("SBApp", "page view process gone (crashed=${detail.didCrash()}), restarting the screen")
        // recreate() must run on the UI thread; returning true means the dead WebView is not used
        // again.
        activity.runOnUiThread { activity.recreate() }
        return true
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (!request.isForMainFrame) return   // subresource blips shouldn't blank the app
        Log.w("SBApp", "main page failed: ${error.description}")
        view.loadDataWithBaseURL(null,
            "<html><body style='background:#111210;color:#f5efe0;font-family:sans-serif;display:flex;align-items:center;justify-content:center;height:100vh;margin:0'>" +
            "<div style='text-align:center;padding:24px'><div style='font-size:20px;margin-bottom:8px'>Can't reach WelraRix</div>" +
            "<div style='opacity:.7'>Check your connection. Trying again…</div></div></body></html>",
            "text/html", "utf-8", null)
        val target = request.url.toString()
        // The failed URL is captured before the error page replaces it, so the retry after 6 s
        // reloads the real page.
        loadHandler.postDelayed({ view.loadUrl(target) }, 6000)   // retry the page after a short pause
    }

    // Keep the app's own site inside the WebView; everything else opens in the app
    // that handles it.
    override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
        val u = req.url
        // Returning false lets the WebView load any scheme on the app's own host itself.
        if (u.host == APP_HOST) return false
        if (u.scheme == "intent") {
            // Malformed intent URIs or a failing fallback are swallowed; the navigation is
            // consumed either way.
            runCatching {
                // CATEGORY_BROWSABLE limits targets to activities that accept links from a
                // browser.
                val i = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                i.component = null            // don't let the link pick the target component
                i.selector = null
                try {
                    activity.startActivity(i)
                } catch (e: ActivityNotFoundException) {
                    // No app handles the intent: open the fallback web link the link carries, if
                    // any, as a browser would.
                    i.getStringExtra("browser_fallback_url")?.let { Uri.parse(it) }
                        ?.takeIf { it.scheme == "http" || it.scheme == "https" }?.let {
                            activity.startActivity(Intent(Intent.ACTION_VIEW, it).addCategory(Intent.CATEGORY_BROWSABLE))
                        }
                }
            }
            return true
        }
        // If nothing handles the link, nothing opens and the WebView still stays on its page.
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, u)) }
        return true
    }
}
