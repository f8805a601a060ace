/*
 * Records the fingerprint failure reason, using a default when it is blank, then resumes the
 * waiting PIN request with null.
 */
package com.zendador.usbipdcpp.ui.bridge

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume

fun bidPinError(cont: CancellableContinuation<String?>, error: MutableState<String?>, reason: String) {
    error.value = reason.ifBlank { "Fingerprint cancelled." }; cont.resume(null)
}
