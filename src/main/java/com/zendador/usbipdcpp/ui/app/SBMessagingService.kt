package com.zendador.usbipdcpp.ui.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives FCM pushes (tender alerts + correspondence ring) and shows/routes them. */
class SBMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(m: RemoteMessage) {
        val d = m.data
        // Checked before the ring branch, so turning push off also silences correspondence rings.
        if (!Push.isOn(this)) return                 // user turned push off
        if (d["kind"] == "corr_ring" && CorrRing.isOn(this)) {
            CorrRing.ring(this, d)
            return
        }
        // Missing fields get defaults; an empty tag becomes "sb" inside Push.show.
        Push.show(this, d["title"] ?: "Tenders", d["body"] ?: "", d["url"] ?: "/home", d["tag"] ?: "")
    }
}
