/*
 * Compose effect cleanup that clears the permission manager's permission-result listener when the
 * effect that set it is disposed.
 */
package com.zendador.usbipdcpp.ui

import androidx.compose.runtime.DisposableEffectResult
import com.zendador.usbipdcpp.UsbPermissionManager

internal class PermissionResultListenerDisposable(private val permissionManager: UsbPermissionManager) : DisposableEffectResult {
    override fun dispose() {
        permissionManager.onPermissionResultListener = null
    }
}
