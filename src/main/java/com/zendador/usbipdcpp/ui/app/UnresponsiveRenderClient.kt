package com.zendador.usbipdcpp.ui.app

import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewRenderProcess
import android.webkit.WebViewRenderProcessClient

class UnresponsiveRenderClient : WebViewRenderProcessClient() {
    override fun onRenderProcessUnresponsive(view: WebView, renderer: WebViewRenderProcess?) {
        // The page stopped responding. Kill its renderer so the screen gets rebuilt
        // instead of leaving users on a frozen app.
        Log.w("SBApp", "page view unresponsive, restarting it")
        // With a null renderer nothing is terminated and the page is left as it is.
        renderer?.terminate()
    }
    override fun onRenderProcessResponsive(view: WebView, renderer: WebViewRenderProcess?) = Unit
}
