/*
 * Holds log lines as Compose state, keeps at most the newest 500, and bumps a counter on every
 * change.
 */
package com.zendador.usbipdcpp.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

private const val MAX_LOG_LINES = 500

class LogBuffer {
    private val _messages = mutableStateListOf<String>()
    /** Read-only view of the log lines. */
    val messages: List<String> get() = _messages

    var version: Long by mutableStateOf(0L)
        private set

    fun append(line: String) {
        _messages.add(line)
        // Dropping the oldest line caps the size at 500, so the 501st append removes index 0.
        if (_messages.size > MAX_LOG_LINES) {
            _messages.removeAt(0)
        }
        version++
    }

    fun clear() {
        _messages.clear()
        version++
    }
}
