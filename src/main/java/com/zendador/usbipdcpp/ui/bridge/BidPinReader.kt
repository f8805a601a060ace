package com.zendador.usbipdcpp.ui.bridge

import com.zendador.usbipdcpp.vault.Vault

import javax.crypto.Cipher

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume

/**
 * Resumes with the PIN, or null if readPin throws.
 */
fun bidPinReader(k: CancellableContinuation<String?>, vault: Vault, ok: Cipher) =
    k.resume(runCatching { vault.readPin(ok) }.getOrNull())
