package com.zendador.usbipdcpp.ui.bridge

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume

/**
 * Sets the error before resuming with null, so the waiter sees it already set.
 */
fun bidPinError(k: CancellableContinuation<String?>, error: MutableState<String?>, e: String, ) {
    error.value = e.ifBlank { "Fingerprint cancelled." }; k.resume(null)
}
