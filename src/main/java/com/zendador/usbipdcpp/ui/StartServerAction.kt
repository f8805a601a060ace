/*
 * Starts the server on the given port, shows a toast when startup reports failure, and always
 * clears the starting flag.
 */
package com.zendador.usbipdcpp.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zendador.usbipdcpp.R
import com.zendador.usbipdcpp.UsbService

internal suspend fun startServerAction(
    service: UsbService,
    port: Int,
    context: Context,
    isStarting: MutableState<Boolean>
) {
    try {
        val started = service.startServer(port)
        if (!started) {
            Toast.makeText(context, context.getString(R.string.start_failed), Toast.LENGTH_SHORT).show()
        }
    } finally {
        // Runs even if startServer throws, so the UI does not stay in the starting state.
        isStarting.value = false
    }
}
