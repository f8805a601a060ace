/*
 * Snapshot of server and token status; each field defaults to false or null.
 */
package com.zendador.usbipdcpp.ui.bridge

data class TokenInfo(
    val serverRunning: Boolean = false,
    val present: Boolean = false,
    val bound: Boolean = false,
    val product: String? = null,
    val usbId: String? = null,
    val note: String? = null,
)
