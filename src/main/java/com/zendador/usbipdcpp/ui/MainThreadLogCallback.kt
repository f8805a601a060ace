/*
 * Posts native log messages to the main thread, trimmed and with the level ignored, then hands
 * them to the given sink.
 */
package com.zendador.usbipdcpp.ui

import android.os.Handler
import com.zendador.usbipdcpp.LogCallback

internal class MainThreadLogCallback(
    private val mainHandler: Handler,
    private val addLog: (String) -> Unit
) : LogCallback {
    override fun onLog(level: Int, message: String) {
        mainHandler.post {
            addLog(message.trim())
        }
    }
}
