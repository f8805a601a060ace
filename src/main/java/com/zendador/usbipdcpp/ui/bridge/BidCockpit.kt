/*
 * Runs one bid or DSC check on the phone and draws its progress. BidCockpit starts a
 * LaunchedEffect that waits for a bound token, checks the tender's supported list, unlocks the
 * saved PIN through a prompt, brings up the secure link, and may run a DSC check before it starts
 * the bid and follows its event stream. Each step writes to the shared stage, message, finished
 * and feed state. A second effect turns every change in that state into a JSON progress report,
 * and the layout reads the same state to choose the ring's colour, sweep and label, the step
 * marks, an error panel with a retry button, and the line feed. Helper functions map stage names
 * to progress and text, append feed lines without repeats, and turn raw terminal lines into short
 * phrases.
 */
package com.zendador.usbipdcpp.ui.bridge

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.zendador.usbipdcpp.BuildConfig
import com.zendador.usbipdcpp.tailnet.Tailnet
import com.zendador.usbipdcpp.ui.app.BidReport
import com.zendador.usbipdcpp.ui.app.BidRequest
import com.zendador.usbipdcpp.ui.app.DscReport
import com.zendador.usbipdcpp.vault.Vault
import java.util.UUID
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject

/** Number of progress marks under the ring. */
private const val STEPS = 8

/**
 * Hosts the whole flow for one tender, and a null tender shows only a hint and the credit line.
 * Inside the running effect the token is read through latestToken, so a token that binds later is
 * still seen without restarting the run.
 */
@Composable
fun BidCockpit(
    activity: FragmentActivity,
    tender: BidRequest?,
    token: TokenInfo,
    onClose: (() -> Unit)?,
) {
    val ctx = LocalContext.current
    // The Try again pill increments this counter, and because it is a key of the main effect, the
    // whole run restarts for the same tender.
    val attempt = remember { mutableIntStateOf(0) }
    // This stage name drives the ring label, the hint, the progress and the step marks, and it is
    // sent in each report; stageIndex treats names it does not list as 0.
    val stage = remember { mutableStateOf("token_wait") }
    // A non-null value means the run stopped with this text. It wins over finished both in the
    // accent colour and in the reported state.
    val message = remember { mutableStateOf<String?>(null) }
    val finished = remember { mutableStateOf(false) }
    val feed = remember { mutableStateListOf<FeedLine>() }
    // Supplies the feed line ids. It is not reset on retry, so ids keep rising across attempts and
    // key(line.id) in Feed never meets an id twice.
    val lineSeq = remember { mutableLongStateOf(0L) }
    // A new random id for each run. It stays empty until the first run starts, and that keeps the
    // report effect quiet until then.
    val attemptId = remember { mutableStateOf("") }
    // Lets the running effect see the newest token without restarting it.
    val latestToken = rememberUpdatedState(token)

    // Any change of the tender id or the attempt counter cancels the running effect and starts a
    // new one, so only one run updates the shared state at a time.
    LaunchedEffect(tender?.tenderId, attempt.intValue) {
        if (tender == null) return@LaunchedEffect
        // The reset happens at the start of every run, so a retry begins with no error, an empty
        // feed and the first stage.
        message.value = null
        finished.value = false
        feed.clear()
        stage.value = "token_wait"
        attemptId.value = UUID.randomUUID().toString()

        // Wait until the token is bound.
        snapshotFlow { latestToken.value.bound }.first { bidFlagPassThrough(it) }

        // This is read after binding, so it belongs to the bound token, but it can still be null.
        // For example, with supported ["a"] a null usbId fails the check below, and the message
        // then shows "unknown".
        val usbId = latestToken.value.usbId
        // checkOnly skips the supported list.
        if (!tender.checkOnly && tender.supported.isNotEmpty() && usbId !in tender.supported) {
            // Stop before the PIN sheet for a token this tender does not support.
            message.value = "This token (${usbId ?: "unknown"}) is not supported yet. Run “Test if this works on my phone” and we will add it."
            return@LaunchedEffect
        }

        // A tender without a supported list bids without unlocking the PIN.
        val pin = if (tender.supported.isEmpty() && !tender.checkOnly) {
            // With a null pin the DSC check below is skipped, because it needs a pin. A checkOnly
            // tender never takes this branch, so a check always has a PIN.
            null
        } else {
            val vault = Vault(ctx)
            // Without a saved PIN the run stops before any prompt is shown.
            if (!vault.hasPin()) {
                message.value = "Save your token PIN first: Pilot tab > Set up."
                return@LaunchedEffect
            }
            stage.value = "pin"
            push(feed, lineSeq, "Waiting for your fingerprint")
            // The run stays suspended here until cont is resumed. The null-cipher branch resumes
            // it directly, and the prompt's onOk and onErr handlers are handed cont so they can
            // resume it.
            val unlocked = suspendCancellableCoroutine<String?> { cont ->
                // No cipher means the PIN key is gone: clear the stale PIN.
                val decrypt = vault.pinDecryptCipher()
                if (decrypt == null) {
                    // The message set here survives, because the null check after the prompt only
                    // fills in a message when none is set.
                    vault.clearPin()
                    message.value = "Your PIN key was reset. Save the PIN again in Vault."
                    cont.resume(null)
                    return@suspendCancellableCoroutine
                }
                prompt(
                    activity,
                    title = "Unlock your token PIN",
                    sub = if (tender.checkOnly) "Checking your DSC" else "Bidding on ${tender.tenderId}",
                    cipher = decrypt,
                    onOk = { bidPinReader(cont, vault, it) },
                    onErr = { err -> bidPinError(cont, message, err) },
                )
            }
            // Null means the cipher was gone, the prompt failed or readPin gave nothing; a
            // specific message set on the way is kept.
            if (unlocked == null) {
                if (message.value == null) message.value = "Could not unlock the PIN."
                return@LaunchedEffect
            }
            unlocked
        }

        // "tailnet" has index 1, so the ring shows (1 + 0.5) / 8 = 0.1875 of a turn.
        stage.value = "tailnet"
        push(feed, lineSeq, "Joining the secure link")
        // A false result ends the run. The detail text of the shared Tailnet state becomes the
        // message when it is not blank; otherwise a fixed text is used.
        if (!Tailnet.ensureUp(ctx)) {
            val linkState = Tailnet.state.value
            message.value = if (linkState.detail.isNotBlank()) linkState.detail else "Could not join the secure link."
            return@LaunchedEffect
        }
        // "link" has index 2 and the label "Reaching your computer".
        stage.value = "link"
        push(feed, lineSeq, "Secure link up")

        // checkOnly always checks the DSC; a bid checks it once for a token
        // missing from the tender's verified list.
        val verified = tender.verified
        // For example, with verified ["a","b"] and usbId "c" the check runs. A null verified list
        // or a null usbId lets a bid go straight on.
        val needsDscCheck = tender.checkOnly ||
            (verified != null && usbId != null && usbId !in verified)
        if (needsDscCheck && pin != null) {
            stage.value = "dsc"
            push(
                feed, lineSeq,
                if (tender.checkOnly) "Checking your DSC" else "New token: checking it once before the bid",
            )
            // A null test id means the check could not start, and the second value holds the
            // message to show.
            val (testId, startError) = Tailnet.startServerCheck(ctx, pin)
            if (testId == null) {
                message.value = startError
                return@LaunchedEffect
            }
            // Ref.ObjectRef gives the collector somewhere to write the result from inside the
            // flow.
            val dscResult = Ref.ObjectRef<JSONObject?>()
            // first ends on the tester's "end" event; stage events only update the feed, and a
            // "dsc" event holds the result.
            channelFlow { bidDscProducer(ctx, testId) }
                .first { bidDscCollector(dscResult, stage, feed, lineSeq, message, it) }
            // dscResult stays null when the stream ended without a result; the message is already
            // set, so the run just ends.
            val blob = dscResult.element ?: return@LaunchedEffect
            // The keys k and t are removed and usb_id is added before the result is saved, so
            // DscReport.latest holds the report in that form.
            blob.remove("k"); blob.remove("t")
            if (usbId != null) blob.put("usb_id", usbId)
            DscReport.latest.value = blob.toString()
            // optBoolean gives false when "ok" is missing, so a result without it counts as a
            // failed check.
            if (!blob.optBoolean("ok")) {
                message.value = blob.optString("reason").ifBlank { "The DSC check failed." }
                return@LaunchedEffect
            }
            push(feed, lineSeq, "DSC works: " + blob.optString("subject").ifBlank { "certificate found" })
            // A checkOnly run ends here as finished; only a bid goes on to startBid.
            if (tender.checkOnly) {
                stage.value = "dsc_ok"
                finished.value = true
                return@LaunchedEffect
            }
        }

        // The call returns an error text, or null on success. pin is null for tenders without a
        // supported list.
        val bidError = Tailnet.startBid(ctx, tender.tenderId, pin)
        if (bidError != null) {
            message.value = bidError
            return@LaunchedEffect
        }
        push(feed, lineSeq, "Computer is opening the bid script")

        // collect never completes on its own: after a failed "end" or the "ready" stage the loop
        // keeps reading events until the effect is cancelled by a new tender or attempt.
        channelFlow { bidStreamProducer(ctx) }
            .collect(BidStreamCollector(stage, finished, feed, lineSeq, message))
    }

    // Report each bid attempt's progress; an attempt still waiting for the
    // token without an error is not reported.
    LaunchedEffect(attemptId.value, stage.value, message.value, finished.value) {
        // checkOnly runs are never reported, and nothing is sent before the first run has set an
        // id.
        if (tender == null || tender.checkOnly || attemptId.value.isEmpty()) return@LaunchedEffect
        if (stage.value == "token_wait" && message.value == null) return@LaunchedEffect
        // The effect runs again whenever any of its four keys changes, so every change of stage,
        // message or finished sends one full snapshot under the same attempt id.
        BidReport.events.tryEmit(
            JSONObject()
                .put("id", attemptId.value)
                .put("tender_id", tender.tenderId)
                .put("title", tender.title)
                .put("usb_id", token.usbId ?: JSONObject.NULL)
                .put("stage", stage.value)
                .put(
                    "state",
                    when {
                        // An error wins over finished. For example, stage "dsc" with a message is
                        // reported as failed at "dsc", finished without a message is ready, and
                        // anything else is running.
                        message.value != null -> "failed"
                        finished.value -> "ready"
                        else -> "running"
                    },
                )
                .put("reason", message.value ?: JSONObject.NULL)
                .put("version", BuildConfig.VERSION_NAME)
                .toString(),
        )
    }

    // These values are read once per recomposition, so the colour, progress and panel all come
    // from the same state.
    val err = message.value
    val ok = finished.value
    // An error takes the first colour even if finished is also true; a clean finish takes the
    // second.
    val accent = when {
        err != null -> BC.red
        ok -> BC.ok
        else -> BC.text
    }
    // A finished run fills the ring. Otherwise the ring sits halfway through the current step; for
    // example, "pin" gives (0 + 0.5) / 8 = 0.0625, or 22.5 degrees.
    val progress = stageIndex(stage.value).let { if (ok) 1f else (it + 0.5f) / STEPS }

    Column(
        Modifier
            .fillMaxSize()
            .background(BC.bg)
            .padding(horizontal = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(22.dp))
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PilotSignNative(size = 26.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "PILOT",
                        color = BC.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 4.sp,
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    tender?.tenderId ?: "No tender chosen",
                    color = BC.text,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The title line is left out when the title is blank, so the header does not leave
                // an empty row.
                if (tender != null && tender.title.isNotBlank()) {
                    Text(
                        tender.title,
                        color = BC.dim,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The close mark appears only when a handler exists and a tender is open.
            if (onClose != null && tender != null) {
                Text(
                    "✕",
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable { onClose() }
                        .padding(10.dp),
                    color = BC.dim,
                    fontSize = 20.sp,
                )
            }
        }

        // With no tender, the hint box takes all the leftover height.
        if (tender == null) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    "Open a tender and press “Bid this tender”.",
                    color = BC.dim,
                    fontSize = 17.sp,
                    textAlign = TextAlign.Center,
                )
            }
            UsbCredit()
            // Column's content lambda is inline, so this return leaves BidCockpit itself and skips
            // the ring, the marks and the feed.
            return
        }

        // This weighted spacer and the one above the feed share the leftover height equally, which
        // keeps the ring and the error panel centred.
        Spacer(Modifier.weight(1f))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // After an error the ring shows a fixed label with no hint and stops its wave, because
            // alive is false.
            Ring(
                progress = progress,
                color = accent,
                label = if (err != null) "Something stopped" else stageLabel(stage.value, token.present),
                sub = if (err != null) null else stageHint(stage.value, token.present),
                alive = !ok && err == null,
            )
        }
        Spacer(Modifier.height(18.dp))
        // done equal to STEPS lights every mark; otherwise the current stage's index decides how
        // many are lit.
        StepMarks(done = if (ok) STEPS else stageIndex(stage.value), color = accent)

        if (err != null) {
            Spacer(Modifier.height(18.dp))
            // The error panel appears only while a message is set. Its colour is a fixed literal
            // and does not come from the accent.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFFFEF0F0))
                    .padding(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(err, color = BC.red, fontSize = 15.sp)
                Spacer(Modifier.height(10.dp))
                Row {
                    // Incrementing attempt restarts the main effect, which clears the message and
                    // hides this panel.
                    Pill("Try again", BC.red) { attempt.intValue++ }
                }
            }
        }

        Spacer(Modifier.weight(1f))
        // The last few progress lines, fading with age.
        Feed(feed, mono = true)
        Spacer(Modifier.height(14.dp))
        UsbCredit()
    }
}

/** Credit line that opens the usbipdcpp project page. */
@Composable
fun UsbCredit() {
    val ctx = LocalContext.current
    Text(
        "USB sharing uses usbipdcpp by zendador · github.com/zendador/usbipdcpp",
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // A tap fires an ACTION_VIEW intent for the project page, and the system chooses
                // the app that opens it.
                ctx.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://github.com/zendador/usbipdcpp"),
                    ),
                )
            }
            .padding(vertical = 10.dp),
        color = BC.dim,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
        lineHeight = 16.sp,
    )
    // Leaves a bottom gap under the credit line in both layouts that use it.
    Spacer(Modifier.height(12.dp))
}

/** Wavy progress ring with the stage label and an optional hint. */
@Composable
private fun Ring(progress: Float, color: Color, label: String, sub: String?, alive: Boolean) {
    // When the stage changes, the sweep moves to the new progress over 900 ms instead of jumping.
    val sweep by animateFloatAsState(progress, tween(900, easing = FastOutSlowInEasing), label = "p")
    // Phase of the wave that runs along the ring while it is alive.
    val wave by rememberInfiniteTransition(label = "wave").animateFloat(
        0f,
        (2 * Math.PI).toFloat(),
        infiniteRepeatable(tween(2600, easing = LinearEasing)),
        label = "phase",
    )
    // With the 260 dp box, the radius below is 130 - 4 - 4.5 - 6 = 115.5 dp, so the wave crests
    // and the half stroke stay inside the canvas.
    Box(Modifier.size(260.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = 8.dp.toPx()
            val waveAmp = 4.5.dp.toPx()
            val radius = size.minDimension / 2f - stroke / 2f - waveAmp - 6.dp.toPx()
            val cx = size.width / 2f
            val cy = size.height / 2f
            // Builds a polyline with about one point every 1.5 degrees and at least two segments;
            // for example, a sweep of 359 gives 239 segments and 240 points.
            fun wavy(start: Float, sweepAngle: Float, phase: Float): Path {
                val p = Path()
                val steps = (sweepAngle / 1.5f).toInt().coerceAtLeast(2)
                for (i in 0..steps) {
                    // Angles start at -90, which is the top of the ring. Screen y grows downwards,
                    // so rising angles run clockwise.
                    val a = Math.toRadians((start + i * sweepAngle / steps).toDouble())
                    // The factor 14 puts fourteen crests on a full turn, and phase slides them
                    // along the ring.
                    val r = radius + waveAmp * sin(14 * a + phase)
                    val x = cx + (r * cos(a)).toFloat()
                    val y = cy + (r * sin(a)).toFloat()
                    if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
                }
                return p
            }
            // The grey track always uses phase 0 and an almost full sweep, so it never moves.
            drawPath(
                wavy(-90f, 359f, 0f),
                color = BC.line,
                style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
            // The sweep is clamped to 6..359 degrees, so a zero progress still shows a short arc.
            // When the ring is not alive, phase 0 makes the arc sit exactly on the track.
            drawPath(
                wavy(-90f, (360f * sweep).coerceIn(6f, 359f), if (alive) wave else 0f),
                color = color,
                style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
        Column(
            Modifier.padding(horizontal = 46.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // When the label changes, the new text fades in over 600 ms while the old one fades
            // out over 300 ms.
            AnimatedContent(
                label,
                transitionSpec = { fadeIn(tween(600)) togetherWith fadeOut(tween(300)) },
                label = "label",
            ) { t -> Text(t) }
            if (sub != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    sub,
                    color = BC.dim,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                )
            }
        }
    }
}

/** Pilot mark: two wings and a body, drawn as polygons on a 256-unit grid. */
@Composable
fun PilotSignNative(size: Dp, wing: Color = BC.text, body: Color = BC.orange) {
    Canvas(Modifier.size(size)) {
        // Points are given on a 256-unit square, and scale fits them to the smaller side of the
        // canvas.
        val scale = this.size.minDimension / 256f
        fun poly(points: FloatArray, fill: Color) {
            val path = Path()
            // Values are read as x,y pairs; an odd value at the end is ignored. The path is closed
            // back to the first point.
            for (i in 0 until points.size / 2) {
                val x = points[i * 2] * scale
                val y = points[i * 2 + 1] * scale
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            path.close()
            drawPath(path, fill)
        }
        // The two wing triangles mirror each other around x = 128 (112 and 144, 20 and 236), and
        // the six-point body is symmetric around the same line.
        poly(floatArrayOf(112f, 92f, 112f, 178f, 20f, 200f), wing)
        poly(floatArrayOf(144f, 92f, 144f, 178f, 236f, 200f), wing)
        poly(
            floatArrayOf(128f, 28f, 136f, 104f, 134f, 212f, 128f, 224f, 122f, 212f, 120f, 104f),
            body,
        )
    }
}

/**
 * Draws STEPS equal bars in a row. done counts the steps that are already passed.
 */
@Composable
private fun StepMarks(done: Int, color: Color) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (i in 0 until STEPS) {
            // Steps already passed are lit; the current step is lit but dimmed.
            val filled = i < done || (i == done && done < STEPS)
            val alpha by animateFloatAsState(
                if (i >= done && filled) 0.55f else 1f,
                tween(700),
                label = "m$i",
            )
            Box(
                Modifier
                    .weight(1f)
                    .height(6.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (filled) color.copy(alpha = alpha) else BC.line),
            )
        }
    }
}

/**
 * Shows at most FADE.size lines, which is seven, pushed to the bottom of a column at least 150 dp
 * tall.
 */
@Composable
private fun Feed(lines: List<FeedLine>, mono: Boolean) {
    // Newest at the bottom; alpha falls with age. Each line fades in once it
    // is first drawn.
    val show = lines.takeLast(FADE.size)
    Column(
        Modifier.fillMaxWidth().heightIn(min = 150.dp),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.Start,
    ) {
        show.forEachIndexed { i, line ->
            key(line.id) {
                var entered by remember { mutableStateOf(false) }
                LaunchedEffect(Unit) { entered = true }
                // Alpha depends on distance from the newest line. For example, with three lines
                // the oldest (i = 0) gets FADE[2] = 0.40 and the newest gets FADE[0] = 1.0.
                val maxA = FADE[show.size - 1 - i]
                val alpha by animateFloatAsState(
                    targetValue = if (entered) maxA else 0f,
                    animationSpec = tween(650),
                    label = "fade",
                )
                Text(
                    line.text,
                    modifier = Modifier
                        .alpha(alpha)
                        .padding(vertical = 1.dp),
                    color = BC.ink,
                    fontSize = 14.sp,
                    fontFamily = if (mono) FontFamily.Monospace else SBFont,
                    letterSpacing = 0.2.sp,
                    lineHeight = 22.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// Newest line lands at full alpha; each line older than it steps down.
private val FADE = floatArrayOf(1.0f, 0.62f, 0.40f, 0.26f, 0.16f, 0.09f, 0.04f)

/**
 * Maps a stage name to a step from 0 to 7. Several names share a step, and the order of the
 * branches does not follow the order of the steps.
 */
internal fun stageIndex(s: String) = when (s) {
    "token_wait" -> 0
    "pin" -> 0
    "signing" -> 5
    "signed" -> 5
    "tailnet" -> 1
    "dsc" -> 2
    "token_ok" -> 2
    "portal" -> 3
    "login" -> 4
    "tender" -> 6
    "bid" -> 7
    "dsc_ok" -> 7
    "link" -> 2
    "ready" -> 7
    "token" -> 2
    else -> 0
}

/**
 * Both "token_wait" texts depend on whether a token is present; unknown stages read "Starting".
 */
private fun stageLabel(s: String, tokenPresent: Boolean) = when (s) {
    "tailnet" -> "Joining the secure link"
    "dsc" -> "Checking your DSC"
    "portal" -> "Opening the portal"
    "login" -> "Waiting for your login"
    "tender" -> "Finding your tender"
    "bid" -> "Opening the bid pages"
    "dsc_ok" -> "Your DSC works"
    "token_wait" -> if (tokenPresent) "Linking your token" else "Plug in your DSC token"
    "token_ok", "link", "token" -> "Reaching your computer"
    "pin" -> "Confirm with your fingerprint"
    "signing" -> "Signing with your token"
    "signed" -> "Signed in"
    "ready" -> "Bid pages are open"
    else -> "Starting"
}

/**
 * Only three stages have a hint. null makes Ring leave out the hint line.
 */
private fun stageHint(s: String, tokenPresent: Boolean) = when (s) {
    "token_wait" -> if (tokenPresent) "Allow USB access if Android asks." else "Use the OTG cable. Nothing else to do on this phone."
    "login" -> "Enter your portal login and captcha on the computer."
    "ready" -> "Continue on the computer. Stop before the final submit."
    else -> null
}

/**
 * Turn one terminal line into phone words - or null to stay quiet.
 *
 * Tracebacks, raw Python and the JNLP file name go to null. Known script
 * messages map to fixed phrases; anything else is echoed, shortened.
 */
internal fun friendly(raw: String): String? {
    // Removes terminal escape sequences of the form ESC [ digits-and-semicolons m, then trims, so
    // the keys below match the plain text.
    val s = raw.replace(Regex("\u001b\\[[0-9;]*m"), "").trim()
    // Raw wire noise never earns a line.
    if ("signData.jnlp" in s) return null
    // Any line that contains the word File followed by a double quote is also dropped, not only
    // traceback headers.
    if ("Traceback" in s || "File \"" in s) return null
    // Keys are matched as substrings of the cleaned line before any prefix is stripped. For
    // example, "[x] DSC Login started" becomes "Signing in with your token".
    val known = listOf(
        "DSC Login" to "Signing in with your token",
        "Authenticated Successfully" to "Authenticated",
        "verify-dsc" to "Signature verified",
        "running HeadlessSigner" to "Token is signing",
        "Search Active Tenders" to "Searching for your tender",
        "set tender as favorite" to "Adding it to favourites",
        "My Tenders" to "Opening My Tenders",
        "Proceed For Bid" to "Opening the bid pages",
        "Continue Bidding" to "Continuing your bid",
        "bid pages open" to "Bid pages are open",
        "running saved steps" to "Running your recorded steps",
        "open portal" to "Opening the portal",
        "jnlp-event" to "Portal accepted the signature",
        ">>>"  to "Waiting for your login on the computer",
    )
    // The first key found in list order wins, so put more specific keys before general ones like
    // "jnlp-event", which starts every portal progress line, and ">>>".
    known.firstOrNull { (key, _) -> key in s }?.let { return it.second }
    // Otherwise echo the line itself, without a leading HH:MM:SS and up to
    // two [tag] prefixes.
    val trimmed = s.replace(Regex("^\\d\\d:\\d\\d:\\d\\d\\s+"), "")
    // Each replace strips at most one leading bracket tag. For example, "12:03:44 [a] [b] Clicking
    // next" becomes "Clicking next"; a third tag would stay.
    val tag = trimmed.replace(Regex("^\\[[^\\]]*\\]\\s*"), "")
    val out = tag.replace(Regex("^\\[[^\\]]*\\]\\s*"), "").trim()
    // A line made only of a timestamp or tags ends up blank and stays quiet.
    if (out.isBlank()) return null
    // Longer text is cut to its first 64 characters.
    return out.take(64)
}

/**
 * Appends one feed line. A null text does nothing, so the results of friendly can be passed
 * straight in.
 */
internal fun push(list: SnapshotStateList<FeedLine>, seq: MutableLongState, text: String?) {
    text ?: return
    // Only a repeat of the very last line is dropped; the same text can appear again once a
    // different line comes between.
    if (list.lastOrNull()?.text == text) return
    // The post-increment gives each line the current sequence value and moves the counter on, so
    // ids only ever grow.
    list.add(FeedLine(seq.longValue++, text))
    // Only the last few lines are drawn; keep at most 30.
    if (list.size > 30) list.removeAt(0)
}
