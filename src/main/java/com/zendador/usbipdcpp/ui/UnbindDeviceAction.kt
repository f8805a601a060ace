/*
 * Unbinds a USB device through the service, marks it busy by device name meanwhile, and toasts
 * either success or the failure message.
 */
package com.zendador.usbipdcpp.ui

import android.content.Context
import android.hardware.usb.UsbDevice
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zendador.usbipdcpp.DeviceUnbindResult
import com.zendador.usbipdcpp.R
import com.zendador.usbipdcpp.UsbService

internal suspend fun unbindDeviceAction(
    device: UsbDevice,
    service: UsbService,
    context: Context,
    displayName: String,
    busyDevices: MutableState<Set<String>>
) {
    // Assigns a new set so Compose sees a changed value; if the name is already in the set, the
    // set stays the same.
    busyDevices.value = busyDevices.value + device.deviceName
    try {
        when (val result = service.unbindDevice(device)) {
            is DeviceUnbindResult.Success ->
                Toast.makeText(context, context.getString(R.string.unbind_success, displayName), Toast.LENGTH_SHORT).show()
            is DeviceUnbindResult.Failure ->
                Toast.makeText(context, context.getString(R.string.unbind_failed, result.getMessage(context)), Toast.LENGTH_SHORT).show()
        }
    } finally {
        // Removing the name in finally clears the busy mark even when unbinding throws.
        busyDevices.value = busyDevices.value - device.deviceName
    }
}
