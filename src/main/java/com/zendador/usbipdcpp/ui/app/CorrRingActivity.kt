/*
 * Shows a full-screen ringing screen that can appear over the lock screen and wake the display,
 * filled from a string bundle passed with the launch intent. onCreate flattens that bundle into a
 * map; RingScreen reads its texts from the map, and open later hands the same map to
 * CorrRing.openIntent. The handled flag is shared by close, open, onDestroy and the timeout in
 * RingScreen, so that whichever path ends the screen first is the one that calls CorrRing.stop.
 * The slider at the bottom answers the ring: a committed slide left runs close, and a committed
 * slide right runs open.
 */
package com.zendador.usbipdcpp.ui.app

import android.app.KeyguardManager
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zendador.usbipdcpp.R
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CorrRingActivity : ComponentActivity() {

    /**
     * Set by whichever of close, open or the timeout runs first. Once it is true, the other paths
     * return early and onDestroy no longer stops the ring with true.
     */
    private var handled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These calls and the matching window flags below both ask for the window to show over the
        // keyguard and to turn the screen on. FLAG_KEEP_SCREEN_ON also keeps the display awake
        // while this window is visible.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
        )
        // Transparent bars let the background run under the system bars. systemBarsPadding in
        // RingScreen keeps the content clear of them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )

        // A missing extra gives an empty map, so each text falls back to its default or is hidden.
        // A key whose value is not a String gets null from getString, so orEmpty maps it to "".
        val extras = intent.getBundleExtra(CorrRing.EXTRA) ?: Bundle()
        val map = extras.keySet().associateWith { extras.getString(it).orEmpty() }

        setContent {
            // One map instance is used both for display and for open, so the app opens with
            // exactly the data that was shown.
            RingScreen(map, onClose = { close() }, onOpen = { open(map) })
        }
    }

    /**
     * A second call, such as a later slide release, returns at once, so stop and finish run at
     * most once.
     */
    private fun close() {
        if (handled) return
        handled = true
        CorrRing.stop(this, false)
        finish()
    }

    /**
     * handled is set and the ring is stopped before any keyguard wait. That way the timeout or a
     * second slide cannot end the screen while the dismiss request is pending.
     */
    private fun open(d: Map<String, String>) {
        if (handled) return
        handled = true
        CorrRing.stop(this, false)
        // Built once, so every keyguard outcome and the unlocked branch start the target and
        // finish this activity the same way.
        val go = {
            startActivity(CorrRing.openIntent(this, d))
            finish()
        }
        val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (km.isKeyguardLocked) {
            // Asks the system to dismiss the keyguard; the app is opened whatever the outcome.
            km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() = go()
                override fun onDismissCancelled() = go()
                override fun onDismissError() = go()
            })
        } else go()
    }

    /**
     * The stop here runs only when the activity finishes before close, open or the timeout has
     * run, for example when the system back action finishes it. It passes true, the same argument
     * the timeout uses.
     */
    override fun onDestroy() {
        if (isFinishing && !handled) CorrRing.stop(this, true)
        super.onDestroy()
    }

    @Composable
    private fun RingScreen(d: Map<String, String>, onClose: () -> Unit, onOpen: () -> Unit) {
        val big = d["big"].orEmpty().ifBlank { "Tender changed" }
        // Safety net: after 60 s with no interaction, auto-close so it can't ring forever.
        LaunchedEffect(Unit) {
            // LaunchedEffect(Unit) starts this once when RingScreen enters composition, and
            // leaving composition cancels the delay. The handled check skips the stop if the user
            // has already answered.
            delay(CorrRing.RING_MS)
            if (!handled) {
                CorrRing.stop(this@CorrRingActivity, true)
                handled = true
                finish()
            }
        }
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(OBSIDIAN)
                    .systemBarsPadding()
                    .padding(horizontal = 24.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                painter = painterResource(R.drawable.ring_mark),
                contentDescription = "WelraRix",
                modifier = Modifier.size(54.dp),
                tint = Color.Unspecified,
            )
            // The weighted spacers (1 and 1.3) split the leftover height, which places the text
            // block a little above the middle and keeps the slider near the bottom.
            Spacer(Modifier.weight(1f))
            Text(
                d["label"].orEmpty().ifBlank { "Corrigendum" },
                color = Color(0xFFF4521A),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.4.sp,
            )
            Spacer(Modifier.height(14.dp))
            Text(
                text = big,
                color = MILK,
                fontSize = when {
                    // The size is chosen by length. The default "Tender changed" has 14
                    // characters, so it falls in the middle band and gets 42.sp. A headline of 12
                    // or fewer characters gets 56.sp, and one longer than 18 gets 32.sp.
                    big.length <= 12 -> 56.sp
                    big.length > 18 -> 32.sp
                    else -> 42.sp
                },
                fontWeight = FontWeight.Light,
                textAlign = TextAlign.Center,
                lineHeight = 60.sp,
                maxLines = 2,
            )
            // This check covers the !! below: isNotBlank on orEmpty passes only when the key holds
            // a non-null, non-blank value. The office block relies on the same pattern.
            if (d["small"].orEmpty().isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(
                    d["small"]!!,
                    color = MIST,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(36.dp))
            // The tender text has no fallback. A missing key still renders an empty Text and keeps
            // the 36.dp spacer above it.
            Text(
                text = d["tender"].orEmpty(),
                color = MILK,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            if (d["office"].orEmpty().isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    d["office"]!!,
                    color = MIST,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.weight(1.3f))
            AlarmClockSlider(
                openLabel = d["open"].orEmpty().ifBlank { "Open tender" },
                onClose = onClose,
                onOpen = onOpen,
            )
            Spacer(Modifier.height(18.dp))
        }
    }

    /**
     * Slide the knob right (open) or left ("Close") to answer. The fill sweeps from the
     * centre toward the action you pick. Snaps back if not committed.
     */
    @Composable
    private fun AlarmClockSlider(openLabel: String, onClose: () -> Unit, onOpen: () -> Unit) {
        val scope = rememberCoroutineScope()
        // Holds the knob's horizontal displacement from the centre, in pixels. Negative values
        // point toward Close and positive values toward the open label.
        val offset = remember { Animatable(0f) }
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .height(84.dp)
                .clip(RoundedCornerShape(42.dp))
                .background(TRACK)
                .padding(7.dp),
        ) {
            val knob = 92.dp
            // The farthest the knob can travel either way is half the track width left over after
            // the knob. For example, a maxWidth of 300.dp inside the 7.dp padding gives (300 − 92)
            // / 2 = 104.dp, which is then converted to pixels.
            val maxPx = with(LocalDensity.current) { ((maxWidth - knob) / 2f).toPx() }
            val dx = offset.value

            // Fill: starts at centre, grows toward the drag direction.
            if (dx != 0f) {
                // The fill is |dx| + knob wide and shifted by dx/2. With dx = +40 it is 132 wide
                // and centred at +20, so it spans from −46 (the resting knob's left edge) to +86
                // (the moved knob's right edge). It always runs from the knob's rest position to
                // where the knob is now.
                Box(
                    Modifier
                        .align(Alignment.Center)
                        .offset { IntOffset((dx / 2f).roundToInt(), 0) }
                        .width((with(LocalDensity.current) { abs(dx).toDp() }) + knob)
                        .knobHeight()
                        .clip(RoundedCornerShape(36.dp))
                        .background(TRACK_LIT),
                )
            }

            // Labels: "Close" on the left, the open label on the right.
            SliderLabels(Modifier.align(Alignment.Center), openLabel)

            // The knob (drawn above the fill).
            Box(
                Modifier
                    .align(Alignment.Center)
                    .offset { IntOffset(dx.roundToInt(), 0) }
                    .width(knob)
                    .knobHeight()
                    .clip(RoundedCornerShape(36.dp))
                    .background(Color(0xFFDADAD0))
                    .draggable(
                        state = rememberDraggableState { delta ->
                            scope.launch {
                                // Each drag delta is applied in its own coroutine with snapTo and
                                // clamped to ±maxPx, so the knob cannot leave the track.
                                offset.snapTo((offset.value + delta).coerceIn(-maxPx, maxPx))
                            }
                        },
                        orientation = Orientation.Horizontal,
                        onDragStopped = {
                            when {
                                // A commit needs at least 80% of the full travel. With 104.dp of
                                // travel, a release past 83.2.dp snaps the knob to that end and
                                // fires the callback; a shorter release animates back to 0 over
                                // 220 ms. Later releases can fire the callbacks again, and close
                                // and open ignore those through handled.
                                offset.value <= -maxPx * 0.8f -> {
                                    offset.snapTo(-maxPx)
                                    onClose()
                                }
                                offset.value >= maxPx * 0.8f -> {
                                    offset.snapTo(maxPx)
                                    onOpen()
                                }
                                else -> offset.animateTo(0f, tween(220))
                            }
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Notifications,
                    contentDescription = "Slide left to close, right to open the tender",
                    tint = OBSIDIAN,
                    modifier = Modifier.size(30.dp),
                )
            }
        }
    }

    @Composable
    private fun SliderLabels(modifier: Modifier, openLabel: String) {
        // SpaceBetween pins "Close" to the left and the open label to the right, inside 18.dp
        // padding. The labels are drawn after the fill and before the knob, so the knob covers a
        // label when it slides over it.
        Row(
            modifier = modifier.fillMaxWidth().padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Close", color = MILK, fontSize = 17.sp)
            Text(openLabel, color = MILK, fontSize = 17.sp)
        }
    }
}
