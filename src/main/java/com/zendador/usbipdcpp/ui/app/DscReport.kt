package com.zendador.usbipdcpp.ui.app

import kotlinx.coroutines.flow.MutableStateFlow

// Latest DSC report; null until one arrives.
object DscReport {
    /**
     * An equal consecutive report is conflated and not re-delivered to collectors.
     */
    val latest = MutableStateFlow<String?>(null)
}
