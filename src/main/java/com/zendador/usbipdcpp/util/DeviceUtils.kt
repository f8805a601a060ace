package com.zendador.usbipdcpp.util

import android.content.Context
import android.hardware.usb.UsbDevice
import com.zendador.usbipdcpp.R
import java.net.Inet4Address
import java.net.NetworkInterface

/** The first IPv4 address of an interface that is up and not loopback; else 127.0.0.1. */
fun getDeviceIpAddress(): String =
    NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address }
        ?.hostAddress ?: "127.0.0.1"

fun UsbDevice.displayName(context: Context): String =
    productName?.takeIf { it.isNotBlank() } ?: context.getString(R.string.unknown_device)
