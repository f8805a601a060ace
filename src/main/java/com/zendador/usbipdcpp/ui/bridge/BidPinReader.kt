/*
 * Resumes the waiting PIN request with the PIN read from the vault through the cipher, or null if
 * reading throws.
 */
package com.zendador.usbipdcpp.ui.bridge

import com.zendador.usbipdcpp.vault.Vault

import javax.crypto.Cipher

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume

fun bidPinReader(cont: CancellableContinuation<String?>, vault: Vault, cipher: Cipher) =
    cont.resume(runCatching { vault.readPin(cipher) }.getOrNull())
