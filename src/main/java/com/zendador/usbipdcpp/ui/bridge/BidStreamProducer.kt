/*
 * Streams bid events from the Tailnet link into a channel. Lines starting with "data: " are parsed
 * as JSON and sent, and malformed ones are skipped. A dropped link sends a failed "end" event
 * flagged lost, and closing the channel stops the stream.
 */
package com.zendador.usbipdcpp.ui.bridge

import android.content.Context

import com.zendador.usbipdcpp.tailnet.Tailnet

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

import org.json.JSONObject

internal suspend fun ProducerScope<JSONObject>.bidStreamProducer(ctx: Context) {
    val h = Tailnet.stream(ctx, this::onBidLine, this::onBidLost); awaitClose { Tailnet.stopStream(h) }
}

private fun ProducerScope<JSONObject>.onBidLine(line: String) {
    if (line.startsWith("data: ")) runCatching { JSONObject(line.removePrefix("data: ")) }.getOrNull()?.let { trySend(it) }
}

private fun ProducerScope<JSONObject>.onBidLost(why: String) {
    trySend(JSONObject().put("k", "end").put("ok", false).put("why", "Lost the link to your computer ($why)").put("lost", true))
}
