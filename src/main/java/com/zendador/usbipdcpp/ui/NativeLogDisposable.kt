/*
 * Effect cleanup that detaches the native log callback, then drops every callback and message
 * still queued on the main handler.
 */
package com.zendador.usbipdcpp.ui

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import com.zendador.usbipdcpp.UsbIpNative

internal class NativeLogDisposable(
    private val mainHandler: Handler
) : DisposableEffectResult {
    override fun dispose() {
        UsbIpNative.setLogCallback(null)
        mainHandler.removeCallbacksAndMessages(null)
    }
}
