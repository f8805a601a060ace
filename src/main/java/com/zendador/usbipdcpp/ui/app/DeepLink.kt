package com.zendador.usbipdcpp.ui.app

import kotlinx.coroutines.flow.MutableStateFlow

// Pending deep link URL; null when there is none.
object DeepLink {
    /**
     * A newer link replaces an unconsumed one, and setting an equal URL again does not re-emit.
     */
    val url = MutableStateFlow<String?>(null)
}
