package com.zendador.usbipdcpp.ui.app

import kotlinx.coroutines.flow.MutableSharedFlow

// Bid report events: no replay, up to 64 buffered for slow collectors.
object BidReport {
    /**
     * Having no replay, anything emitted while nothing collects is lost.
     */
    val events = MutableSharedFlow<String>(extraBufferCapacity = 64)
}
