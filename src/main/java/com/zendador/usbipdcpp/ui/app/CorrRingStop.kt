package com.zendador.usbipdcpp.ui.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// The alarm's Close action and swipe: the ring stops, its quiet twin stays in the tray.
class CorrRingStop : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = CorrRing.stop(context, true)
}
