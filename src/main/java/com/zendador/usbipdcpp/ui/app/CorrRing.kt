package com.zendador.usbipdcpp.ui.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zendador.usbipdcpp.MainActivity
import com.zendador.usbipdcpp.R

// Corrigendum alarm: a ringing notification like an alarm app. Rings with
// the alarm sound, vibrates and takes over the screen through a full-screen
// intent, with tender info upfront, "Open tender" to the deep link and
// "Close" to dismiss. Off by default; the user switches it on.
object CorrRing {
    /**
     * Android fixes a channel's sound and vibration once the channel exists, so changing them in
     * channels() only takes effect under a new channel id.
     */
    const val CH_RING = "corr_ring_v1"
    private const val CH_QUIET = "corr_quiet"
    /**
     * The two ids differ so both entries can sit in the tray together and stop() can cancel each
     * one separately.
     */
    const val ID_RING = 4101
    const val ID_QUIET = 4102
    const val EXTRA = "sb_ring"
    private const val PREFS = "sb_push"
    /**
     * Passed to setTimeoutAfter, so the ringing entry clears itself after 60 s.
     */
    const val RING_MS = 60_000L

    fun isOn(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("corr_ring", false)

    fun setOn(ctx: Context, on: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("corr_ring", on).apply()

    // Can our full-screen intent currently take over the screen? On Android 14+
    // this permission can be revoked at runtime.
    fun fullScreenAllowed(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 34 ||
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .canUseFullScreenIntent()

    // "push_off" (push not on) / "off" (never switched on) / "no_screen"
    // (full screen not allowed) / "on".
    fun status(ctx: Context): String = when {
        // Checks run in this order, so push_off is reported even when the corrigendum switch is
        // on.
        Push.status(ctx) != "on" -> "push_off"
        !isOn(ctx) -> "off"
        !fullScreenAllowed(ctx) -> "no_screen"
        else -> "on"
    }

    fun openFullScreenSettings(ctx: Context) {
        val i = if (Build.VERSION.SDK_INT >= 34)
            Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${ctx.packageName}"))
        else Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
        // Falls back to the app details page if no activity handles the first settings intent.
        try { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) { openAppSettings(ctx) }
    }

    // OEM lock-screen permission page: MIUI has its own editor, everything
    // else falls back to the app details page.
    fun openLockScreenSettings(ctx: Context) {
        if (Build.MANUFACTURER.equals("xiaomi", true)) {
            val m = Intent("miui.intent.action.APP_PERM_EDITOR")
                .putExtra("extra_pkgname", ctx.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Returns only if the MIUI editor opened; otherwise it falls through to the app
            // details page.
            try { ctx.startActivity(m); return } catch (_: Exception) {}
        }
        openAppSettings(ctx)
    }

    private fun openAppSettings(ctx: Context) {
        try {
            ctx.startActivity(
                Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {}
    }

    /**
     * Creates only the channels that are missing, so settings the user has changed on an existing
     * channel are kept.
     */
    private fun channels(nm: NotificationManager) {
        if (nm.getNotificationChannel(CH_RING) == null) {
            NotificationChannel(CH_RING, "Corrigendum alarm", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Rings like an alarm when a saved tender gets a corrigendum"
                // Uses the ringtone when no default alarm sound is set.
                val alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                setSound(alarm, AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                enableVibration(true)
                // Timings in ms: start now, buzz 800, pause 600, buzz 800, pause 600.
                vibrationPattern = longArrayOf(0, 800, 600, 800, 600)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }.also { nm.createNotificationChannel(it) }
        }
        if (nm.getNotificationChannel(CH_QUIET) == null) {
            NotificationChannel(CH_QUIET, "Corrigendum (after the alarm)", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Stays in the tray after a corrigendum alarm stops"
            }.also { nm.createNotificationChannel(it) }
        }
    }

    // The push data carries a web path; a missing or relative one falls back
    // to the tender page built from the tender id.
    fun tenderUrl(d: Map<String, String>): String =
        "https://${com.zendador.usbipdcpp.BuildConfig.APP_HOST}" + (d["url"]?.takeIf { it.startsWith("/") } ?: "/home/tender/${d["tid"] ?: ""}")

    /**
     * With SINGLE_TOP, a MainActivity already on top gets this intent through onNewIntent instead
     * of a new instance.
     */
    fun openIntent(ctx: Context, d: Map<String, String>): Intent =
        Intent(ctx, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW).setData(Uri.parse(tenderUrl(d)))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

    // Posts a quiet tray entry and the ringing alarm notification, whose
    // full-screen intent opens CorrRingActivity.
    fun ring(ctx: Context, d: Map<String, String>) {
        // Nothing is posted, not even the quiet entry, when Push.allowed is false.
        if (!Push.allowed(ctx)) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        channels(nm)
        // Every push field is copied as a string extra for CorrRingActivity.
        val bundle = Bundle().apply { d.forEach { (k, v) -> putString(k, v) } }
        // Request codes 1, 2 and 3 keep the three PendingIntents apart; FLAG_UPDATE_CURRENT makes
        // a later ring overwrite the extras of an earlier one.
        val full = PendingIntent.getActivity(ctx, 1,
            Intent(ctx, CorrRingActivity::class.java)
                .putExtra(EXTRA, bundle)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val open = PendingIntent.getActivity(ctx, 2, openIntent(ctx, d),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // One broadcast serves both the swipe-away delete intent and the Close action.
        val stop = PendingIntent.getBroadcast(ctx, 3, Intent(ctx, CorrRingStop::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val title = d["label"] ?: "Corrigendum"
        // For example, label "Corrigendum · Test" and big "Closes 9 Dec" give "Corrigendum · Test:
        // Closes 9 Dec". A missing big leaves a trailing ": ".
        val big = "$title: ${d["big"] ?: ""}"
        // Missing or blank lines are dropped; small and tender become two lines.
        val drilldown = listOfNotNull(d["small"], d["tender"]).filter { it.isNotBlank() }.joinToString("\n")
        val nmc = NotificationManagerCompat.from(ctx)
        // A SecurityException from either notify ends the method silently; if the quiet post
        // throws, the alarm is never posted.
        try {
            // Quiet twin first (stays after the alarm stops).
            nmc.notify(ID_QUIET, NotificationCompat.Builder(ctx, CH_QUIET)
                .setSmallIcon(R.drawable.ic_stat_sb)
                .setColor(0xFFF4521A.toInt())
                .setContentTitle(big)
                .setContentText(d["tender"] ?: "")
                .setStyle(NotificationCompat.BigTextStyle().bigText(drilldown))
                .setContentIntent(open).setAutoCancel(true).build())

            val ring = NotificationCompat.Builder(ctx, CH_RING)
                .setSmallIcon(R.drawable.ic_stat_sb)
                .setColor(0xFFF4521A.toInt())
                .setContentTitle(big)
                .setContentText(d["tender"] ?: "")
                .setStyle(NotificationCompat.BigTextStyle().bigText(drilldown))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setFullScreenIntent(full, true)
                .setContentIntent(open)
                .setDeleteIntent(stop)
                .addAction(0, "Close", stop)
                .addAction(0, (d["open"]?.takeIf { it.isNotBlank() } ?: "Open tender"), open)
                .setTimeoutAfter(RING_MS)   // tray clears when the ring stops
                .setOngoing(true)           // persists if full screen is denied/absent
                .setAutoCancel(true)
                .build()
            // INSISTENT repeats the sound until the entry is cancelled; the RING_MS timeout bounds
            // it.
            ring.flags = ring.flags or Notification.FLAG_INSISTENT
            nmc.notify(ID_RING, ring)
        } catch (_: SecurityException) {}
    }

    // keepQuiet=true: the loud one clears, the quiet twin stays as a normal
    // entry. keepQuiet=false: both are removed.
    fun stop(ctx: Context, keepQuiet: Boolean) {
        val nmc = NotificationManagerCompat.from(ctx)
        nmc.cancel(ID_RING)
        // The quiet twin is kept unless the caller asks to clear both.
        if (!keepQuiet) nmc.cancel(ID_QUIET)
    }

    // Self-test: rings a sample corrigendum after the given delay.
    fun test(ctx: Context, delayMs: Long = 8000) {
        // The application context keeps the delayed callback from holding an Activity.
        val app = ctx.applicationContext
        // Starts with "/", so tenderUrl uses it as is; no tid is needed.
        Handler(Looper.getMainLooper()).postDelayed({ ring(app, mapOf("kind" to "corr_ring",
            "label" to "Corrigendum · Test", "big" to "Closes 9 Dec",
            "small" to "11:00 AM · was 2 Dec, 11:00 AM",
            "office" to "This is how a corrigendum rings",
            "tender" to "Sample tender: your saved tenders ring like this",
            "url" to "/profile/notifications")) }, delayMs)
    }
}
