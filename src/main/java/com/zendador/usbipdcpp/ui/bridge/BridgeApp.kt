/*
 * Shows the app's tabbed root screen and picks which screen fills the body from a saved tab index.
 * One token state is built here and shared by the Bid and Link screens. The window's
 * keep-screen-on flag is added when this UI appears and removed when it goes away. In panel mode
 * there is no navigation bar, so the tab index stays at initialTab or its restored value.
 */
package com.zendador.usbipdcpp.ui.bridge

import android.hardware.usb.UsbManager
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.zendador.usbipdcpp.UsbPermissionManager
import com.zendador.usbipdcpp.UsbService
import com.zendador.usbipdcpp.ui.MainScreen
import com.zendador.usbipdcpp.ui.app.BidRequest

/**
 * Root of the app UI: a bottom navigation bar with the Bid, Link, Vault and
 * Advanced tabs. With [panelOnly] the navigation bar is hidden and, when no
 * [tender] is given, a close button row is shown above the content.
 */
@Composable
fun BridgeApp(
    activity: FragmentActivity,
    usbManager: UsbManager,
    permissionManager: UsbPermissionManager,
    usbService: UsbService?,
    tender: BidRequest? = null,
    onClose: (() -> Unit)? = null,
    initialTab: Int = 0,
    panelOnly: Boolean = false,
) {
    // The same state object goes to both BidCockpit and BridgeScreen, so those two screens read
    // one shared state rather than separate copies.
    val info = rememberTokenState(usbManager, permissionManager, usbService)

    // Keep the screen on while this UI is shown.
    DisposableEffect(Unit) {
        // Keying DisposableEffect on Unit runs this once on entering composition, not on each
        // recomposition.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            // Without this, the flag would stay on the activity window after BridgeApp leaves
            // composition, and the screen would keep from sleeping.
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Index of the selected tab.
    val tab = rememberSaveable { mutableIntStateOf(initialTab) }

    BridgeTheme {
        // The padding Scaffold passes to the content includes the bottom bar's height, so applying
        // it keeps the body from drawing under the bar.
        Scaffold(
            bottomBar = {
                if (!panelOnly) {
                    NavigationBar(containerColor = BC.bg, tonalElevation = 0.dp) {
                        // Labels and icons are paired by index, and each index must match the
                        // branch of the when that shows its screen.
                        val labels = listOf("Bid", "Link", "Vault", "Advanced")
                        val icons = listOf("◉", "⇄", "🔒", "⚙")
                        // Clicking an item writes its index into tab, and that write drives which
                        // screen the when shows.
                        labels.forEachIndexed { idx, name ->
                            NavigationBarItem(
                                selected = tab.intValue == idx,
                                onClick = { tab.intValue = idx },
                                icon = { Text(icons[idx], fontSize = 17.sp) },
                                label = { Text(name, fontSize = 12.sp) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = BC.orange, selectedTextColor = BC.orange,
                                    indicatorColor = BC.cardHi,
                                    unselectedTextColor = BC.dim,
                                ),
                            )
                        }
                    }
                }
            },
            containerColor = BC.bg,
        ) { pad ->
            Box(
                Modifier
                    .padding(pad)
                    .fillMaxSize()
                    .background(BC.bg),
            ) {
                Column(Modifier.fillMaxSize()) {
                    // The Close row appears only in panel mode with no tender. For example,
                    // panelOnly=true with tender=null shows it, while panelOnly=false never does;
                    // when a tender is given, onClose goes to BidCockpit instead.
                    if (panelOnly && tender == null) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // When onClose is null, tapping Close does nothing.
                            TextButton(onClick = { onClose?.invoke() }) { Text("Close", color = Color.Unspecified) }
                        }
                    }
                    // weight(1f) gives the chosen screen all height left below the optional Close
                    // row.
                    Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        // Any index outside 0 to 2 falls to else. For example, initialTab 3 or 7
                        // both show MainScreen.
                        when (tab.intValue) {
                            0 -> BidCockpit(activity, tender, info, onClose)
                            1 -> BridgeScreen(info)
                            // In panel mode, VaultScreen is asked for its PIN-only form.
                            2 -> VaultScreen(activity = activity, pinOnly = panelOnly)
                            else -> MainScreen(usbManager, permissionManager, usbService)
                        }
                    }
                }
            }
        }
    }
}
