/*
 * Wraps the utility lookup so UI code can fetch the device's IP address.
 */
package com.zendador.usbipdcpp.ui

import com.zendador.usbipdcpp.util.getDeviceIpAddress

internal fun loadDeviceIpAddress(): String = getDeviceIpAddress()
