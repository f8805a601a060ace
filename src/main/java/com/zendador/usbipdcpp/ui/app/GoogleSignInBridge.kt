package com.zendador.usbipdcpp.ui.app

import android.webkit.WebView

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

import org.json.JSONObject

/** JS → native Google Sign-In. Hands the result to the page's onSBGoogle(). */
suspend fun googleSignIn(
    activity: FragmentActivity,
    webClientId: String,
    web: MutableState<WebView?>,
) {
    val idToken = GoogleSignIn.run(activity, webClientId)
    // quote() escapes the token into a JS string; without an attached WebView the token is
    // dropped.
    web.value?.evaluateJavascript(
        "window.onSBGoogle && window.onSBGoogle(${JSONObject.quote(idToken)})", null,
    )
}
