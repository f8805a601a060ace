package com.zendador.usbipdcpp.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zendador.usbipdcpp.R
import kotlinx.coroutines.flow.first

/**
 * Scrollable log card. [logVersion] is the signal the auto-scroll effect follows.
 *
 * While the user has dragged the list away from the bottom, log growth is ignored until they scroll
 * back down (see [AutoScrollEffect]).
 */
@Composable
fun ColumnScope.LogSection(
    logMessages: List<String>,
    logVersion: Long,
    onClear: () -> Unit,
    onViewFullLog: () -> Unit,
    onCopyLog: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth().weight(1.5f)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = stringResource(R.string.log), style = MaterialTheme.typography.titleMedium)
                Row {
                    TextButton(onClick = onClear, content = LogSectionLabels.clearLabel)
                    TextButton(onClick = onViewFullLog, content = LogSectionLabels.expandLabel)
                    TextButton(onClick = onCopyLog, content = LogSectionLabels.copyLabel)
                }
            }
            // weight(1f) gives the box whatever height the header row leaves, and never less than
            // 150 dp.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 150.dp)
                    .weight(1f)
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant,
                        RoundedCornerShape(8.dp)
                    )
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                val scrollState = rememberScrollState()
                val density = LocalDensity.current
                // The slack is converted per density, so the threshold stays the same physical
                // distance on every screen.
                val slackPx = with(density) { AUTO_SCROLL_SLACK_DP.dp.roundToPx() }

                if (logMessages.isEmpty()) {
                    Text(
                        text = stringResource(R.string.no_logs),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    // The effect leaves composition while the list is empty, so its saved
                    // followLatest state is dropped and following starts again as true.
                    AutoScrollEffect(scrollState, logVersion, slackPx)
                    Text(
                        text = logMessages.joinToString("\n"),
                        modifier = Modifier.fillMaxWidth().verticalScroll(scrollState),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

@Composable
fun FullLogDialog(
    logMessages: List<String>,
    logVersion: Long,
    onDismiss: () -> Unit,
) {
    val scrollState = rememberScrollState()
    val slackPx = with(LocalDensity.current) { AUTO_SCROLL_SLACK_DP.dp.roundToPx() }
    // This is called outside the AlertDialog content, but it shares scrollState with the Box, so
    // it follows that Box's scroll position.
    AutoScrollEffect(scrollState, logVersion, slackPx)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = LogSectionLabels.closeLabel) },
        title = LogSectionLabels.logMessagesTitle,
        text = {
            SelectionContainer {
                // The 400 dp cap gives the Box a bounded height, so longer logs scroll inside it
                // instead of stretching the dialog.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 400.dp)
                        .verticalScroll(scrollState)
                ) {
                    Text(
                        text = logMessages.joinToString("\n"),
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )
}

/**
 * Auto-scroll policy:
 * - User not dragging: snap to [androidx.compose.foundation.ScrollState.maxValue] when
 *   [logVersion] changes.
 * - User dragging: decide "follow latest" based on whether they're within [slackPx] of the bottom
 *   once the drag and any following fling have settled.
 * - While "following", a [logVersion] change scrolls back down unless a scroll is in progress.
 */
@Composable
private fun AutoScrollEffect(
    scrollState: ScrollState,
    logVersion: Long,
    slackPx: Int,
) {
    // `true` = follow the bottom; pinned to the user's last drag
    val followLatest = rememberSaveable { mutableStateOf(true) }

    // Drag detection: subscribe to the interaction source rather than polling value.
    LaunchedEffect(scrollState, slackPx) {
        // collect never returns on its own; it runs until scrollState or slackPx changes or the
        // effect leaves composition.
        scrollState.interactionSource.interactions.collect { interaction ->
            if (interaction is DragInteraction.Stop) {
                // Wait for the fling phase to settle before reading the position — otherwise the
                // position read is mid-decay and flickers.
                snapshotFlow { scrollState.isScrollInProgress }
                    .first { !it }
                // With 72 dp at a density of 2.0, slackPx is 144; for maxValue 1000, any value
                // from 856 up counts as the bottom.
                val atBottom = scrollState.value >= scrollState.maxValue - slackPx
                // This is set only when a drag ends, so later log growth alone never changes it.
                followLatest.value = atBottom
                if (atBottom) {
                    // Snap the rest of the way, so a drag that stops inside the slack lands
                    // exactly on the last line.
                    scrollState.scrollTo(scrollState.maxValue)
                }
            }
        }
    }

    // Log grew — follow if currently pinned to bottom.
    LaunchedEffect(logVersion, slackPx, followLatest.value) {
        // followLatest.value is one of the keys, so a drag that turns following back on restarts
        // this effect and scrolls down even if no new log arrived.
        if (!followLatest.value) return@LaunchedEffect
        // Guard against clobbering a user drag in progress.
        if (scrollState.isScrollInProgress) return@LaunchedEffect
        // Wait one frame so the new Text's measured height is committed to the scroll layout.
        withFrameNanos { }
        // If logVersion changes while this scroll is still running, the effect is cancelled and
        // relaunched, so only the newest maxValue is used.
        scrollState.scrollTo(scrollState.maxValue)
    }
}

private const val AUTO_SCROLL_SLACK_DP = 72
