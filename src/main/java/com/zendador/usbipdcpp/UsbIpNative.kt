package com.zendador.usbipdcpp

import android.hardware.usb.UsbDevice

/**
 * The C++ USB/IP engine. The library is loaded by [load], not by the class initializer, so a
 * missing library only turns [UsbService.UiState.nativeReady] off.
 */
object UsbIpNative {
    // Result codes of bindDevice/unbindDevice; 0 is success.
    const val ERROR_DEVICE_NOT_FOUND = -1
    const val ERROR_DEVICE_IN_USE = -2
    const val ERROR_DEVICE_OPEN_FAILED = -3
    const val ERROR_CLAIM_INTERFACE_FAILED = -4
    const val ERROR_GET_CONFIG_FAILED = -5
    const val ERROR_GET_DESCRIPTOR_FAILED = -6
    const val ERROR_HUB_FILTERED = -7
    const val ERROR_SERVER_NOT_RUNNING = -8

    @JvmStatic
    fun load(): Boolean = try {
        System.loadLibrary("usbipdcpp")
        true
    } catch (e: UnsatisfiedLinkError) {
        false
    }

    /** Listens for USB/IP clients on [port]; false if the port can't be opened. */
    @JvmStatic external fun startServer(port: Int): Boolean

    @JvmStatic external fun stopServer()

    /** Exports [device], opened as [fd]; its bus id comes from the device name. */
    @JvmStatic external fun bindDevice(fd: Int, device: UsbDevice): Int

    @JvmStatic external fun unbindDevice(deviceName: String): Int

    @JvmStatic external fun setLogCallback(callback: LogCallback?)
}
