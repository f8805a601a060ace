/*
 * Turns the server-check stream for one test id into a channel of JSON events. Lines starting with
 * "data: " are parsed and sent, and malformed JSON is skipped. A lost link is sent as a failed
 * "end" event, and closing the channel stops the stream through its handle.
 */
package com.zendador.usbipdcpp.ui.bridge

import android.content.Context

import com.zendador.usbipdcpp.tailnet.Tailnet

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

import org.json.JSONObject

internal suspend fun ProducerScope<JSONObject>.bidDscProducer(ctx: Context, testId: String) {
    val h = Tailnet.streamServerCheck(ctx, testId, this::onDscLine, this::onDscLost); awaitClose { Tailnet.stopStream(h) }
}

private fun ProducerScope<JSONObject>.onDscLine(line: String) {
    if (line.startsWith("data: ")) runCatching { JSONObject(line.removePrefix("data: ")) }.getOrNull()?.let { trySend(it) }
}

private fun ProducerScope<JSONObject>.onDscLost(why: String) {
    // Built like a server end event, so collectors handle a lost link as a failed check.
    trySend(JSONObject().put("k", "end").put("ok", false).put("why", "Lost the link to the DSC tester ($why)"))
}
