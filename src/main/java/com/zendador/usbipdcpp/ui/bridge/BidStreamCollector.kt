/*
 * Collects bid-script JSON events into Compose state. Each "stage" event stores its name, and
 * "ready" marks the run done. Log events become friendly feed lines, and other event kinds are
 * ignored.
 */
package com.zendador.usbipdcpp.ui.bridge

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

internal class BidStreamCollector(
    private val stage: MutableState<String>,
    private val done: MutableState<Boolean>,
    private val feed: SnapshotStateList<FeedLine>,
    private val seq: MutableLongState,
    private val error: MutableState<String?>,
) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        // Order matters: after stage "ready", an end with ok=false leaves error unset, but the
        // same end before "ready" sets it, using a default text if "why" is blank.
        when (value.optString("k")) {
            "stage" -> { val s = value.optString("s"); stage.value = s; if (s == "ready") done.value = true }
            "log" -> push(feed, seq, friendly(value.optString("m")))
            "end" -> if (!value.optBoolean("ok")) if (!done.value) error.value = value.optString("why").ifBlank { "The bid script stopped." }
        }
    }
}
