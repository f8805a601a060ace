/*
 * Stops the server and resets the stopping flag in finally, even if stopping throws.
 */
package com.zendador.usbipdcpp.ui

import androidx.compose.runtime.MutableState
import com.zendador.usbipdcpp.UsbService

internal suspend fun stopServerAction(
    service: UsbService,
    isStopping: MutableState<Boolean>
) {
    try {
        service.stopServer()
    } finally {
        isStopping.value = false
    }
}
