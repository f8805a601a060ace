/*
 * Compose effect cleanup that clears the permission manager's device-list listener when the effect
 * is disposed.
 */
package com.zendador.usbipdcpp.ui

import androidx.compose.runtime.DisposableEffectResult
import com.zendador.usbipdcpp.UsbPermissionManager

internal class DeviceListListenerDisposable(private val permissionManager: UsbPermissionManager) : DisposableEffectResult {
    override fun dispose() {
        permissionManager.onDeviceListChangedListener = null
    }
}
