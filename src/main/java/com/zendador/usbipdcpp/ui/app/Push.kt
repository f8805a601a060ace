package com.zendador.usbipdcpp.ui.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.zendador.usbipdcpp.MainActivity
import com.zendador.usbipdcpp.R

/**
 * Native push via Firebase Cloud Messaging; SBMessagingService hands incoming
 * messages here. This object owns the on/off flag, the notification channel,
 * permission, and showing a notification.
 */
object Push {
    private const val PREFS = "sb_push"
    private const val CHANNEL = "alerts"
    /**
     * Written from task callbacks and read elsewhere, hence volatile.
     */
    @Volatile var lastError: String? = null

    fun isOn(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("on", false)

    fun setOn(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("on", on).apply()
    }

    fun allowed(ctx: Context) =
        NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; below that it is never asked
     * for.
     */
    fun needsPermission(ctx: Context) =
        Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED

    /** "off" = not turned on · "on" = will fire · "blocked" = OS won't show it. */
    fun status(ctx: Context): String = when {
        // The user flag is checked first, so "blocked" appears only when push is on but the OS
        // refuses.
        !isOn(ctx) -> "off"
        allowed(ctx) -> "on"
        else -> "blocked"
    }

    // Fetch the FCM token, retrying up to three attempts with a growing delay.
    // Errors land in lastError; done(null) after the last failed attempt.
    fun token(attempt: Int = 1, done: (String?) -> Unit) {
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                if (t.isSuccessful) { lastError = null; done(t.result) }
                else {
                    val e = t.exception
                    lastError = "${e?.javaClass?.simpleName ?: "unknown"}: ${e?.message.orEmpty().take(160)}"
                    Log.w("SBPush", "getToken attempt $attempt failed: $lastError")
                    // Backoff on the main thread: attempt 1 fails, retry after 3000 ms; attempt 2
                    // fails, retry after 6000 ms; attempt 3 fails, done(null).
                    if (attempt < 3) Handler(Looper.getMainLooper()).postDelayed({ token(attempt + 1, done) }, 3000L * attempt)
                    else done(null)
                }
            }
        } catch (e: Exception) {
            // A synchronous throw takes the same retry path as a failed task, so done is called
            // exactly once per chain.
            lastError = "${e.javaClass.simpleName}: ${e.message.orEmpty().take(160)}"
            Log.w("SBPush", "getToken attempt $attempt failed: $lastError")
            if (attempt < 3) Handler(Looper.getMainLooper()).postDelayed({ token(attempt + 1, done) }, 3000L * attempt)
            else done(null)
        }
    }

    /** Delete the FCM token so FCM mints a fresh one. */
    fun forget() {
        // deleteToken runs asynchronously; only synchronous errors are swallowed here.
        try { FirebaseMessaging.getInstance().deleteToken() } catch (_: Exception) {}
    }

    /** Show a tender notification — tapping it opens `url` in the app. */
    fun show(ctx: Context, title: String, body: String, url: String, tag: String) {
        if (!allowed(ctx)) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Tender alerts", NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = "New tenders, closing soon and tender updates" }
            )
        }
        // Deep-link into the site; only relative paths are accepted, anything else opens /home.
        val deep = if (url.startsWith("/")) url else "/home"
        // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP reuses
        // MainActivity when it is already on top.
        val open = Intent(ctx, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("https://${com.zendador.usbipdcpp.BuildConfig.APP_HOST}$deep"))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code from tag+url keeps PendingIntents for different notifications apart; an
        // equal hash reuses one, and FLAG_UPDATE_CURRENT replaces its intent.
        val pi = PendingIntent.getActivity(
            ctx, (tag + url).hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_sb)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setColor(0xFFF4521A.toInt())
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // Tag plus fixed id 1 means a new push with the same tag replaces the shown one; blank
        // tags all share "sb".
        try { NotificationManagerCompat.from(ctx).notify(tag.ifBlank { "sb" }, 1, n) }
        catch (_: SecurityException) { /* permission revoked — silently drop */ }
    }
}
