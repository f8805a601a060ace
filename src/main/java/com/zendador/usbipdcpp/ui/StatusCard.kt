/*
 * Renders a card summarising server state: a coloured dot, a running or stopped title and, while
 * running, the address and the count of bound devices. Tapping the card opens a dropdown whose
 * items copy the IP, the port or the combined ip:port text to the system clipboard. Tapping works
 * only while running with a known address. One remembered expanded flag links the card's click
 * handler, each menu item and the dismiss callback.
 */
package com.zendador.usbipdcpp.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zendador.usbipdcpp.R

/**
 * Holds no state apart from the menu flag, since callers pass fresh values on each recomposition.
 * A null ipAddress hides both the address line and every copy item.
 */
@Composable
fun StatusCard(serverRunning: Boolean, boundCount: Int, ipAddress: String?, port: Int) {
    // remember keeps the flag across recompositions; it starts closed and is reset by dismissal or
    // by any copy action.
    var expanded by remember { mutableStateOf(false) }
    val ctx = LocalContext.current

    // Box lets the DropdownMenu anchor to the card's position instead of being laid out after it.
    Box {
        Card(
            Modifier.fillMaxWidth().clickable(enabled = serverRunning && ipAddress != null) { expanded = true },
            colors = CardDefaults.cardColors(
                containerColor = if (serverRunning) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // RoundedCornerShape(50) rounds each corner by 50 percent, turning the 12dp square
                // into a circle, green when running and red otherwise.
                Box(
                    Modifier.size(12.dp).background(if (serverRunning) Color.Green else Color.Red, RoundedCornerShape(50))
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        text = stringResource(if (serverRunning) R.string.server_running else R.string.server_stopped),
                        style = MaterialTheme.typography.titleMedium
                    )
                    // When running with a null IP, only the bound-device count appears under the
                    // title.
                    if (serverRunning) {
                        if (ipAddress != null) {
                            Text(
                                text = stringResource(R.string.address, ipAddress, port),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Text(
                            text = stringResource(R.string.devices_bound, boundCount),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // If ipAddress turns null while the menu is open, the menu stays open but shows no
            // items until dismissed.
            if (ipAddress != null) {
                DropdownMenuItem(text = { Text(stringResource(R.string.copy_ip, ipAddress)) }, onClick = {
                    clipboard.setPrimaryClip(ClipData.newPlainText("IP", ipAddress))
                    expanded = false
                })
                DropdownMenuItem(text = { Text(stringResource(R.string.copy_port, port)) }, onClick = {
                    clipboard.setPrimaryClip(ClipData.newPlainText("Port", port.toString()))
                    expanded = false
                })
                DropdownMenuItem(text = { Text(stringResource(R.string.copy_address, ipAddress, port)) }, onClick = {
                    clipboard.setPrimaryClip(ClipData.newPlainText("Address", "$ipAddress:$port"))
                    expanded = false
                })
            }
        }
    }
}
