package com.zendador.usbipdcpp

import android.content.Context

sealed class DeviceUnbindResult {
    object Success : DeviceUnbindResult()

    /** [code] is the engine's result code (see [UsbIpNative]). */
    class Failure(private val code: Int) : DeviceUnbindResult() {
        fun getMessage(context: Context): String = context.getString(
            when (code) {
                UsbIpNative.ERROR_DEVICE_NOT_FOUND -> R.string.error_device_not_found
                UsbIpNative.ERROR_DEVICE_IN_USE -> R.string.error_device_in_use
                UsbIpNative.ERROR_DEVICE_OPEN_FAILED -> R.string.error_device_open_failed
                UsbIpNative.ERROR_CLAIM_INTERFACE_FAILED -> R.string.error_claim_interface_failed
                UsbIpNative.ERROR_GET_CONFIG_FAILED -> R.string.error_get_config_failed
                UsbIpNative.ERROR_GET_DESCRIPTOR_FAILED -> R.string.error_get_descriptor_failed
                UsbIpNative.ERROR_HUB_FILTERED -> R.string.error_hub_filtered
                UsbIpNative.ERROR_SERVER_NOT_RUNNING -> R.string.error_server_not_running
                else -> R.string.error_unknown
            }
        )
    }
}
