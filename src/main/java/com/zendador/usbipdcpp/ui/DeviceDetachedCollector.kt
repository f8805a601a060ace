/*
 * Turns service events into user feedback by showing a short toast that names a detached device.
 */
package com.zendador.usbipdcpp.ui

import android.content.Context
import android.widget.Toast
import com.zendador.usbipdcpp.R
import com.zendador.usbipdcpp.UsbService
import com.zendador.usbipdcpp.util.displayName
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceDetachedCollector(private val context: Context) : FlowCollector<UsbService.Event> {
    override suspend fun emit(event: UsbService.Event) {
        when (event) {
            is UsbService.Event.DeviceDetached -> {
                // Only detaches of bound devices get a toast; other event kinds and unbound
                // detaches are ignored silently.
                if (event.wasBound) {
                    Toast.makeText(context,
                        context.getString(R.string.device_detached, event.device.displayName(context)), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
