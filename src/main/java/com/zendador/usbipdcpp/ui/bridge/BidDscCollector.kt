/*
 * Applies one JSON event from the DSC check stream to Compose state. A "stage" event switches the
 * stage to "dsc" and adds a readable feed line. A "dsc" event is kept in the shared result holder.
 * An "end" event finishes the check, so the function returns true only for "end" and the caller
 * can stop collecting there.
 */
package com.zendador.usbipdcpp.ui.bridge

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal suspend fun bidDscCollector(
    dscResult: Ref.ObjectRef<JSONObject?>,
    stage: MutableState<String>,
    feed: SnapshotStateList<FeedLine>,
    seq: MutableLongState,
    error: MutableState<String?>,
    evt: JSONObject,
): Boolean =
    when (evt.optString("k")) {
        "stage" -> {
            stage.value = "dsc"
            // Sub-stages not listed here still set the stage but add no feed line.
            when (evt.optString("s")) {
                "queued" -> push(feed, seq, "Waiting for the DSC tester")
                "joined" -> push(feed, seq, "Tester is reaching your phone")
                "driver" -> push(feed, seq, "Driver found for this token")
                "attached" -> push(feed, seq, "Your token reached the tester")
                "login" -> push(feed, seq, "Logging in to the token")
                "signed" -> push(feed, seq, "The token signed the test")
            }
            false
        }

        "dsc" -> { dscResult.element = evt; false }
        "end" -> {
            // An end after a stored result is not an error; without one, a blank reason falls back
            // to the default message.
            if (dscResult.element == null) {
                error.value = evt.optString("why").ifBlank { "The DSC check stopped." }
            }
            true
        }

        else -> false
    }
