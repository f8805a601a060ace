package com.zendador.usbipdcpp.ui.bridge

import android.Manifest
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

import com.zendador.usbipdcpp.UsbPermissionManager
import com.zendador.usbipdcpp.UsbService
import com.zendador.usbipdcpp.ui.app.Push

import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** True if any interface of [d] is CCID-class (11, 0x0B) — a smart-card token. */
fun isToken(d: UsbDevice): Boolean =
    (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_CSCID }

/**
 * Watches USB for a smart-card token, starts the reader service's engine when native is ready and not
 * paused, and auto-binds an attached token once USB access is granted. Returns the [TokenInfo] for
 * whatever token is currently present.
 */
@Composable
fun rememberTokenState(usbManager: UsbManager, permissionManager: UsbPermissionManager, service: UsbService?): TokenInfo {
    val scope = rememberCoroutineScope()
    // Remembered so collectAsState keeps the same flow across recompositions; it supplies a
    // default UiState while no service is bound.
    val fallback = remember { flowOf(UsbService.UiState()) }
    val state by (service?.state ?: fallback).collectAsState(UsbService.UiState())
    val devices = remember { mutableStateOf(permissionManager.deviceList) }
    // Re-entrancy guard so a composition re-run can't double-start the engine.
    val starting = remember { mutableStateOf(false) }
    // Bind requests already refused / failed this attach; these are not requested again until the
    // token is re-attached.
    val failedBind = remember { mutableStateOf(emptySet<String>()) }
    // One-shot guidance for a failed auto-bind, shown until the token is physically re-attached.
    val note = remember { mutableStateOf<String?>(null) }

    val tokens = devices.value.values.filter { isToken(it) }
    val tokenBound = tokens.any { it.deviceName in state.boundDevices }

    // Watch USB changes and permission decisions.
    DisposableEffect(service) {
        permissionManager.setOnDeviceListChangedListener { devices.value = permissionManager.deviceList }
        permissionManager.setOnPermissionResultListener { dev, granted ->
            if (!granted) {
                // Recording the refusal stops the auto-bind effect from asking again for this
                // device until the token is removed.
                failedBind.value = failedBind.value + dev.deviceName
                note.value = "USB access was refused. Unplug and replug the token, then allow it."
                return@setOnPermissionResultListener
            }
            val svc = service
            if (svc != null) {
                scope.launch {
                    val rc = svc.bindDevice(usbManager, dev)
                    // Success is judged by whether the device shows up in the service's bound set,
                    // not by rc; rc only appears in the note text.
                    if (dev.deviceName !in svc.state.value.boundDevices) {
                        failedBind.value = failedBind.value + dev.deviceName
                        note.value = "Could not share the token ($rc)."
                    }
                }
            }
        }
        // Clearing both listeners keeps a disposed composition from writing into stale state; a
        // new service re-registers them.
        onDispose {
            permissionManager.setOnDeviceListChangedListener(null)
            permissionManager.setOnPermissionResultListener(null)
        }
    }

    // Resume the service once it is available.
    LaunchedEffect(service) { service?.resume() }

    // Ask for the notification permission when a token starts being shared (API 33+).
    // Best-effort — the callback's result is not needed.
    val context = LocalContext.current
    val notifPerm =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    LaunchedEffect(tokenBound) {
        if (tokenBound && Push.needsPermission(context)) {
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Single start point: start the engine once native is ready, not paused, and not already running.
    LaunchedEffect(service, state.nativeReady, state.serverRunning, state.paused) {
        if (service == null || !state.nativeReady || state.serverRunning || state.paused) return@LaunchedEffect
        // The keys can change while startServer is still suspended, so the relaunched effect could
        // call it a second time without this check.
        if (starting.value) return@LaunchedEffect
        starting.value = true
        try {
            // 3240 is the standard USB/IP TCP port. A relaunch returns on the flag above, so this
            // start must finish even when key changes cancel the effect.
            withContext(NonCancellable) { service.startServer(3240) }
        } finally {
            starting.value = false
        }
    }

    // Auto-bind: request permission for any attached, not-yet-bound, not-yet-refused token. Also re-runs
    // when the server starts running, is unpaused or the set of bound devices changes.
    val tokenNames = tokens.map { it.deviceName }
    LaunchedEffect(tokenNames, state.serverRunning, state.paused, state.boundDevices) {
        // No permission requests while the server is down or paused, since a bind could not happen
        // then.
        if (!state.serverRunning || state.paused) return@LaunchedEffect
        tokens.forEach { dev ->
            if (dev.deviceName !in state.boundDevices && dev.deviceName !in failedBind.value) {
                permissionManager.requestPermission(dev)
            }
        }
    }

    // Token removed: drop stale failure state so the next attach can auto-bind again.
    LaunchedEffect(tokens.isEmpty()) {
        if (tokens.isEmpty()) {
            failedBind.value = emptySet()
            note.value = null
        }
    }

    return TokenInfo(
        serverRunning = state.serverRunning,
        present = tokens.isNotEmpty(),
        bound = tokenBound,
        product = tokens.firstOrNull()?.productName?.ifBlank { null },
        usbId = tokens.firstOrNull()?.let { "%04x:%04x".format(it.vendorId, it.productId) },
        note = note.value,
    )
}
