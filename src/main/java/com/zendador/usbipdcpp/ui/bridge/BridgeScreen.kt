/*
 * Draws the link screen: a checklist of the token's state from the passed-in TokenInfo, then a
 * secure-link card driven by Tailnet's state flow. While the phase is UP, a keyed effect polls
 * Tailnet.peers() every three seconds into local state that the card lists. The pill launches
 * Tailnet.ensureUp on a composition-scoped coroutine, and any phase change it causes reaches this
 * screen through the collected state. Card, Step and Pill are small layout helpers that share
 * colours from BC.
 */
package com.zendador.usbipdcpp.ui.bridge

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zendador.usbipdcpp.tailnet.Tailnet
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun BridgeScreen(token: TokenInfo) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val net by Tailnet.state.collectAsState()
    // Held in remember rather than derived from net, so the list only changes when the polling
    // loop writes it.
    val peers = remember { mutableStateOf<List<Tailnet.Peer>>(emptyList()) }

    // Refresh the peer list every few seconds while the link is up
    LaunchedEffect(net.phase) {
        // The effect restarts whenever net.phase changes, and the loop ends once the phase leaves
        // UP, so polling runs only while connected.
        while (net.phase == Tailnet.Phase.UP) {
            peers.value = Tailnet.peers()
            delay(3_000)
        }
    }

    Column(Modifier.fillMaxSize().background(BC.bg).verticalScroll(rememberScrollState())
        .padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(28.dp))
        Text("LINK", color = BC.dim, fontSize = 13.sp, fontWeight = FontWeight.Medium, letterSpacing = 4.sp)
        Spacer(Modifier.height(4.dp))
        Text("Your token and the secure link", color = BC.text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(22.dp))

        Card {
            Step("Bridge running", token.serverRunning)
            // A non-null product is appended in parentheses, so a product "K1" gives "Token
            // detected (K1)"; with null the label is unchanged.
            Step("Token detected" + (token.product?.let { " ($it)" } ?: ""), token.present)
            Step("Token shared", token.bound)
            // The note line appears only when TokenInfo.note is non-null.
            token.note?.let { Spacer(Modifier.height(6.dp)); Text(it, color = BC.red, fontSize = 15.sp) }
        }

        Spacer(Modifier.height(14.dp))
        Card {
            Text("SECURE LINK", color = BC.dim, fontSize = 13.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp)
            Spacer(Modifier.height(6.dp))
            // The when covers all four phases, so in the ERROR case the label is the text in
            // net.detail.
            val (label, col) = when (net.phase) {
                Tailnet.Phase.UP -> "Connected (${net.ip})" to BC.ok
                Tailnet.Phase.STARTING -> "Connecting…" to BC.amber
                Tailnet.Phase.ERROR -> net.detail to BC.red
                Tailnet.Phase.IDLE -> "Not connected yet. It connects when you start a bid." to BC.dim
            }
            Text(label, color = col, fontSize = 17.sp)
            for (peer in peers.value) {
                Spacer(Modifier.height(8.dp))
                Text("${peer.name}  ·  ${peer.ip}  ·  ${if (peer.online) peer.path else "offline"}",
                    color = BC.ink, fontSize = 14.sp)
            }
            Spacer(Modifier.height(12.dp))
            Row {
                val lbl = if (net.phase == Tailnet.Phase.UP) "Connected" else "Connect now"
                // Only the label depends on the phase, so a click launches ensureUp even when the
                // link is already UP.
                Pill(lbl) { scope.launch { Tailnet.ensureUp(ctx) } }
            }
        }

        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Clip comes before background so the fill takes the 18 dp rounded shape, and the border uses the
 * same shape to line up with it.
 */
@Composable
fun Card(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(BC.card)
        .border(1.dp, BC.line, RoundedCornerShape(18.dp)).padding(18.dp),
    content = content
)

/**
 * Renders one checklist row: an 18 dp circle that is filled with a white tick when done and only
 * outlined otherwise, then the label, which is dimmed until done.
 */
@Composable
private fun Step(label: String, done: Boolean) = Row(
    Modifier.fillMaxWidth().padding(vertical = 6.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    Box(
        Modifier.size(18.dp)
            .clip(CircleShape)
            .background(if (done) BC.ok else Color.Transparent)
            .border(1.5.dp, if (done) BC.ok else BC.line, CircleShape),
        contentAlignment = Alignment.Center
    ) { if (done) Text("✓", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
    Spacer(Modifier.width(12.dp))
    Text(label, color = if (done) BC.text else BC.dim, fontSize = 17.sp)
}

/**
 * Renders a text button. RoundedCornerShape(50) is a percentage, giving fully rounded ends, and
 * the border is the text colour at 55% alpha. Padding comes after clickable, so the padded area
 * also takes taps.
 */
@Composable
fun Pill(text: String, color: Color = BC.orange, onClick: () -> Unit) = Text(
    text,
    Modifier.clip(RoundedCornerShape(50))
        .border(1.dp, color.copy(alpha = .55f), RoundedCornerShape(50))
        .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 7.dp),
    color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
)
