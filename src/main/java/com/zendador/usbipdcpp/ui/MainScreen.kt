package com.zendador.usbipdcpp.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zendador.usbipdcpp.R
import com.zendador.usbipdcpp.UsbIpNative
import com.zendador.usbipdcpp.UsbPermissionManager
import com.zendador.usbipdcpp.UsbService
import com.zendador.usbipdcpp.util.displayName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The Advanced tab: the USB/IP server, the attached devices and the engine's log. */
@Composable
fun MainScreen(usbManager: UsbManager, permissionManager: UsbPermissionManager, usbService: UsbService?) {
    if (usbService == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.service_not_ready))
        }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by usbService.state.collectAsState()
    val handler = remember { Handler(Looper.getMainLooper()) }
    val logBuffer = remember { LogBuffer() }
    var showFullLog by remember { mutableStateOf(false) }
    var portText by rememberSaveable { mutableStateOf("3240") }
    val isStarting = remember { mutableStateOf(false) }
    val isStopping = remember { mutableStateOf(false) }
    val busyDevices = remember { mutableStateOf(emptySet<String>()) }
    var devices by remember { mutableStateOf(permissionManager.deviceList) }
    var ipAddress by remember { mutableStateOf<String?>(null) }

    DisposableEffect(Unit) {
        UsbIpNative.setLogCallback(MainThreadLogCallback(handler, logBuffer::append))
        NativeLogDisposable(handler)
    }
    DisposableEffect(permissionManager) {
        permissionManager.setOnDeviceListChangedListener { devices = permissionManager.deviceList }
        DeviceListListenerDisposable(permissionManager)
    }
    DisposableEffect(permissionManager, usbService) {
        permissionManager.setOnPermissionResultListener { device, granted ->
            val name = device.displayName(context)
            if (!granted) {
                Toast.makeText(context, context.getString(R.string.usb_permission_denied), Toast.LENGTH_SHORT).show()
                return@setOnPermissionResultListener
            }
            scope.launch {
                val rc = usbService.bindDevice(usbManager, device)
                val text = if (rc == 0) context.getString(R.string.bind_success, name) else context.getString(R.string.bind_failed, name)
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
            }
        }
        PermissionResultListenerDisposable(permissionManager)
    }
    LaunchedEffect(usbService) { usbService.events.collect(DeviceDetachedCollector(context)) }
    LaunchedEffect(state.serverRunning) { ipAddress = withContext(Dispatchers.IO) { loadDeviceIpAddress() } }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (!state.nativeReady) {
            Text(stringResource(R.string.native_init_failed), color = MaterialTheme.colorScheme.error)
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text(stringResource(R.string.server_control), style = MaterialTheme.typography.titleMedium)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = portText,
                        onValueChange = { portText = it },
                        label = { Text(stringResource(R.string.port)) },
                        singleLine = true,
                        enabled = !state.serverRunning,
                        modifier = Modifier.weight(1f)
                    )
                    if (state.serverRunning) {
                        Button(onClick = {
                            isStopping.value = true
                            scope.launch { stopServerAction(usbService, isStopping) }
                        }, enabled = !isStopping.value) {
                            Text(stringResource(if (isStopping.value) R.string.stopping else R.string.stop_server))
                        }
                    } else {
                        Button(onClick = {
                            val port = portText.toIntOrNull()?.takeIf { it in 1..65535 }
                            if (port == null) {
                                Toast.makeText(context, context.getString(R.string.invalid_port), Toast.LENGTH_SHORT).show()
                            } else {
                                isStarting.value = true
                                scope.launch { startServerAction(usbService, port, context, isStarting) }
                            }
                        }, enabled = state.nativeReady && !isStarting.value) {
                            Text(stringResource(if (isStarting.value) R.string.starting else R.string.start_server))
                        }
                    }
                }
            }
        }
        StatusCard(state.serverRunning, state.boundDevices.size, ipAddress, state.port)
        Card(Modifier.fillMaxWidth().weight(1f)) {
            Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.usb_devices), style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = { devices = permissionManager.deviceList },
                        content = DeviceSectionLabels.refreshLabel)
                }
                if (devices.isEmpty()) Text(stringResource(R.string.no_devices), style = MaterialTheme.typography.bodySmall)
                devices.values.forEach { device ->
                    val name = device.displayName(context)
                    val busy = device.deviceName in busyDevices.value
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(name)
                            Text("%04x:%04x  %s".format(device.vendorId, device.productId, device.deviceName),
                                style = MaterialTheme.typography.bodySmall)
                        }
                        if (device.deviceName in state.boundDevices) {
                            TextButton(onClick = { scope.launch { unbindDeviceAction(device, usbService, context, name, busyDevices) } },
                                enabled = !busy, content = DeviceSectionLabels.unbindLabel)
                        } else {
                            TextButton(onClick = { permissionManager.requestPermission(device) },
                                enabled = !busy, content = DeviceSectionLabels.bindLabel)
                        }
                    }
                }
            }
        }
        LogSection(
            logMessages = logBuffer.messages,
            logVersion = logBuffer.version,
            onClear = logBuffer::clear,
            onViewFullLog = { showFullLog = true },
            onCopyLog = { copyLog(context, logBuffer.messages) }
        )
    }
    if (showFullLog) {
        FullLogDialog(logBuffer.messages, logBuffer.version) { showFullLog = false }
    }
}

private fun copyLog(context: Context, lines: List<String>) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("Log", lines.joinToString("\n")))
    Toast.makeText(context, context.getString(R.string.log_copied), Toast.LENGTH_SHORT).show()
}
