package com.zendador.usbipdcpp.ui.app

import android.content.Context
import android.webkit.CookieManager
import com.zendador.usbipdcpp.BuildConfig
import com.zendador.usbipdcpp.vault.Vault

/**
 * Keeps the WebView session across losses of the cookie store:
 *
 *   - save(): the session cookies are written encrypted via [Vault] to
 *     app-private storage.
 *   - restore(): when the store no longer holds the session, the saved cookies
 *     are re-injected.
 */
object SessionKeeper {
    /** https://<origin>/ of the trusted site. */
    private val SITE: String
        get() = "${BuildConfig.START_URL.substringBefore("://")}://${BuildConfig.APP_HOST}/"

    /** Encrypted-at-rest slot: "name=value; name2=value2" pairs, sealed by [Vault]. */
    private const val KEY = "session_cookies"

    /** Persist the session (only when `sb_user` is set). Writes the
     *  name=value pairs encrypted to one app-private preference. A
     *  crypto hiccup must never break the flow that triggered the save. */
    fun save(ctx: Context) {
        val cm = CookieManager.getInstance()
        cm.flush()
        // getCookie yields bare name=value pairs without attributes, which restore must add back.
        val raw = cm.getCookie(SITE) ?: return
        if (!raw.contains("sb_user=")) return                 // not logged in, nothing to keep
        runCatching { Vault(ctx).saveSecret(KEY, raw) }
    }

    /** Re-inject a persisted session if the store lost it. */
    fun restore(ctx: Context) {
        val cm = CookieManager.getInstance()
        // Returns early when the store already holds sb_user, so saved values never overwrite a
        // live login.
        if (cm.getCookie(SITE)?.contains("sb_user=") == true) return // store already has it
        // Any Vault failure is treated as no saved session.
        val raw = runCatching { Vault(ctx).loadSecret(KEY) }.getOrNull() ?: return
        // Re-inject as 30-day, Secure, SameSite=Lax cookies; sb_sig and sb_session also get HttpOnly.
        raw.split(";").map { it.trim() }.filter { it.contains("=") }.forEach { nv ->
            cm.setCookie(
                SITE,
                "$nv; Max-Age=2592000; Path=/; Secure; SameSite=Lax" +
                    if (nv.startsWith("sb_sig") || nv.startsWith("sb_session")) "; HttpOnly" else ""
            )
        }
        // Flush writes the re-injected cookies to persistent storage.
        cm.flush()
    }
}
