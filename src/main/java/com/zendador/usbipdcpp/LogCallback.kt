package com.zendador.usbipdcpp

/** Receives the engine's log lines; called from the engine's own threads. */
interface LogCallback {
    fun onLog(@SpdLogLevel level: Int, message: String)
}
