/*
 * Passes each emitted string to the page's onSBBidAttempt function, if the page defines one.
 */
package com.zendador.usbipdcpp.ui.app

import android.webkit.WebView

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

class BidAttemptCollector(private val web: MutableState<WebView?>) : FlowCollector<String> {
    override suspend fun emit(attempt: String) {
        // Emissions are dropped while no WebView is set.
        web.value?.evaluateJavascript(
            "window.onSBBidAttempt && window.onSBBidAttempt(${JSONObject.quote(attempt)})", null,
        )
    }
}
