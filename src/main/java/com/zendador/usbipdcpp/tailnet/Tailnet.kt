package com.zendador.usbipdcpp.tailnet

import android.content.Context
import android.content.SharedPreferences
import app.welrarix.tsbridge.Tsbridge
import com.zendador.usbipdcpp.BuildConfig
import com.zendador.usbipdcpp.vault.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The phone's tailnet endpoint, run in-process through the "tsbridge" library. Calls into
 * it do network work, so they run on Dispatchers.IO. On first use the node joins the
 * tailnet; a connectivity callback and a liveness watchdog keep it joined afterwards.
 *
 * The auth key and runner token are read from the Vault; a missing one is sent as "".
 */
object Tailnet {
    const val DEFAULT_CONTROL = "https://control.example"
    const val DEFAULT_SIGNER = "100.64.0.1"
    const val DEFAULT_RUNNER_PORT = 3300
    const val SECRET_KEY = "tailnet_key"
    const val SECRET_RUNNER = "runner_token"

    enum class Phase { IDLE, STARTING, UP, ERROR }

    data class State(val phase: Phase = Phase.IDLE, val ip: String = "", val detail: String = "")

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private val lock = Mutex()
    /**
     * SupervisorJob: a failing child does not cancel the scope. The watchdog loop lives for the
     * whole process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var watching = false

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("sb_tailnet", Context.MODE_PRIVATE)

    fun controlUrl(ctx: Context): String =
        prefs(ctx).getString("control", DEFAULT_CONTROL) ?: DEFAULT_CONTROL

    fun signer(ctx: Context): String =
        prefs(ctx).getString("signer", DEFAULT_SIGNER) ?: DEFAULT_SIGNER

    /**
     * The trimmed value is used directly as the host in the runner URL.
     */
    fun setSigner(ctx: Context, v: String) =
        prefs(ctx).edit().putString("signer", v.trim()).apply()

    /** Stable, non-secret node name, generated once. */
    private fun nodeName(ctx: Context): String {
        val p = prefs(ctx)
        // The name is generated only when none is stored. Example: "sbphone-k7m2x", with 5 symbols
        // from a 31-character alphabet, giving 31^5 = 28,629,151 possible names.
        p.getString("node", null)?.let { return it }
        val alphabet = "abcdefghjkmnpqrstuvwxyz23456789"
        val rnd = java.security.SecureRandom()
        val tail = (1..5).map { alphabet[rnd.nextInt(alphabet.length)] }.joinToString("")
        val name = "sbphone-$tail"
        p.edit().putString("node", name).apply()
        return name
    }

    /** Join (or re-establish) the tailnet once; cheap no-op when already up. */
    suspend fun ensureUp(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        lock.withLock {
            if (_state.value.phase == Phase.UP) {
                // A stuck join can still report `up` — require the control session too,
                // and if it is dead, re-join instead of returning true.
                val live = runCatching {
                    val s = JSONObject(Tsbridge.status())
                    s.optBoolean("up") && s.optBoolean("control")
                }.getOrDefault(false)
                if (live) return@withLock true
                // Failures are ignored so that a broken bridge cannot block the rejoin below.
                runCatching { Tsbridge.stop() }
            }
            // Any state other than UP makes the watchdog stand down while the join runs.
            _state.value = State(Phase.STARTING)
            try {
                val key = Vault(ctx).loadSecret(SECRET_KEY) ?: ""
                val dir = java.io.File(ctx.filesDir, "tailnet").apply { mkdirs() }
                Tsbridge.start(dir.absolutePath, nodeName(ctx), controlUrl(ctx), key)
                // Expose the local USB/IP server port on the tailnet.
                Tsbridge.forward(3240L, "127.0.0.1:3240")
                // optString gives "" when the status has no ip, so UP can carry an empty address.
                val ip = JSONObject(Tsbridge.status()).optString("ip")
                _state.value = State(Phase.UP, ip = ip)
                watch(ctx)
                true
            } catch (e: Throwable) {
                // Throwable (not Exception): Errors from the bridge are reported as ERROR too.
                _state.value = State(Phase.ERROR, detail = (e.message ?: e.javaClass.simpleName).take(200))
                false
            }
        }
    }

    /** Tailnet peers (name/ip/online/path); empty when the status cannot be read. */
    suspend fun peers(): List<Peer> = withContext(Dispatchers.IO) {
        runCatching {
            // A status without a peers array, or one that cannot be parsed, gives an empty list
            // rather than an error.
            val arr = JSONObject(Tsbridge.status()).optJSONArray("peers") ?: return@runCatching emptyList<Peer>()
            (0 until arr.length()).map { arr.getJSONObject(it) }.map {
                Peer(it.optString("name"), it.optString("ip"), it.optBoolean("online"), it.optString("path"))
            }
        }.getOrDefault(emptyList())
    }

    data class Peer(val name: String, val ip: String, val online: Boolean, val path: String)

    // --- Runner control: requests to the runner on the computer at the signer address.

    private fun runnerBase(ctx: Context) = "http://${signer(ctx)}:$DEFAULT_RUNNER_PORT"

    private fun runnerToken(ctx: Context): String = Vault(ctx).loadSecret(SECRET_RUNNER) ?: ""

    /** POST /bid via the tsbridge proxy; returns the phone-facing rejection reason,
     *  or null when the run started. The token PIN is sent when given. */
    suspend fun startBid(ctx: Context, tenderId: String, pin: String? = null): String? =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().put("tender_id", tenderId).apply {
                    // Portal login from the vault, when one is stored.
                    val login = runCatching { Vault(ctx).loadLogin() }.getOrNull()
                    // A failing loadLogin counts as no login, and the bid is still sent without
                    // portal fields.
                    if (login != null) put("portal_user", login.first).put("portal_pass", login.second)
                    // A null or empty PIN leaves token_pin out of the body.
                    if (!pin.isNullOrEmpty()) put("token_pin", pin)
                }
                Tsbridge.post(runnerBase(ctx) + "/bid", body.toString(), runnerToken(ctx))
                null
            } catch (e: Throwable) {
                // Status codes are matched as substrings of the bridge's error message, in the
                // order listed. The first match wins.
                val msg = e.message ?: "failed"
                when {
                    msg.contains("409") -> "A bid session is already running on your computer."
                    msg.contains("401") -> "The computer did not accept this phone's key (check Vault > Connection)."
                    else -> "Cannot reach your computer ($msg). Is the runner started?"
                }
            }
        }

    /** POST /check-dsc to the runner with the token PIN; returns the phone-facing
     *  rejection reason, or null when the check started. */
    suspend fun startCheck(ctx: Context, pin: String): String? = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("token_pin", pin)
            Tsbridge.post(runnerBase(ctx) + "/check-dsc", body.toString(), runnerToken(ctx))
            null
        } catch (e: Throwable) {
            val msg = e.message ?: "failed"
            when {
                msg.contains("409") -> "A bid session is running on your computer. Try again after it ends."
                msg.contains("404") -> "Your computer's Pilot runner is older. Restart it with the latest version."
                msg.contains("401") -> "The computer did not accept this phone's key (check Vault > Connection)."
                else -> "Cannot reach your computer ($msg). Is the runner started?"
            }
        }
    }

    const val DSC_TESTER = "100.64.0.6:3310"

    /**
     * POST /check-dsc to the DSC tester on the tailnet with the PIN in the body.
     * Returns the test id to stream, or a phone-facing error.
     */
    suspend fun startServerCheck(ctx: Context, pin: String): Pair<String?, String?> =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().put("token_pin", pin)
                    .put("device", (android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL).trim())
                    .put("app_version", BuildConfig.VERSION_NAME)
                val resp = JSONObject(Tsbridge.post("http://$DSC_TESTER/check-dsc", body.toString(), runnerToken(ctx)))
                val id = resp.optString("test_id")
                // Exactly one side of the pair is non-null: the test id on success, or a reason
                // otherwise. A blank reason gets a default text.
                if (id.isNotEmpty()) id to null else null to (resp.optString("reason").ifBlank { "The DSC tester did not start." })
            } catch (e: Throwable) {
                val msg = e.message ?: "failed"
                null to when {
                    msg.contains("429") -> "Too many tests from this phone. Try again in an hour."
                    msg.contains("409") -> "A test for this phone is already running."
                    // 401 and 403 both mean the key was refused.
                    msg.contains("401") || msg.contains("403") -> "The DSC tester did not accept this phone's key. Set up the secure link again."
                    else -> "Cannot reach the DSC tester ($msg). Check your internet and try again."
                }
            }
        }

    /** Stream the DSC tester's lines for a test; returns a stream id for stopStream. */
    fun streamServerCheck(
        ctx: Context,
        testId: String,
        onLine: (String) -> Unit,
        onEnd: (String) -> Unit,
    ): Long = Tsbridge.stream(
        "http://$DSC_TESTER/events?id=" + java.net.URLEncoder.encode(testId, "UTF-8"),
        runnerToken(ctx),
        object : app.welrarix.tsbridge.LineSink {
            override fun onLine(line: String) = onLine.invoke(line)
            override fun onEnd(reason: String) = onEnd.invoke(reason)
        },
    )

    /** Stream the runner's log + terminal verdict lines; returns a stream id for stopStream. */
    fun stream(ctx: Context, onLine: (String) -> Unit, onEnd: (String) -> Unit): Long =
        Tsbridge.stream(runnerBase(ctx) + "/events", runnerToken(ctx), object : app.welrarix.tsbridge.LineSink {
            override fun onLine(line: String) = onLine.invoke(line)
            override fun onEnd(reason: String) = onEnd.invoke(reason)
        })

    fun stopStream(id: Long) = Tsbridge.stopStream(id)

    /** Tell the bridge about network changes and start the liveness watchdog (once). */
    private fun watch(ctx: Context) {
        // Called again after every successful join, but only the first call registers the callback
        // and starts the loop. ensureUp calls this while holding the lock, so the flag check does
        // not race between joins.
        if (watching) return
        watching = true
        // Application context, so the callback and the endless loop hold no Activity.
        val app = ctx.applicationContext
        runCatching {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            cm.registerDefaultNetworkCallback(object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    runCatching { Tsbridge.networkChanged() }
                }
            })
        }
        // Liveness watchdog: if the state is UP but the status reports it down or without
        // control for two consecutive checks (~30 s), rejoin.
        scope.launch {
            var deadStreak = 0
            while (true) {
                delay(15_000)
                // Only an UP node is watched. After ERROR or while STARTING, the loop just waits
                // and resets the streak, so a failed join is not retried from here.
                if (_state.value.phase == Phase.UP) {
                    val alive = runCatching {
                        val s = JSONObject(Tsbridge.status())
                        s.optBoolean("up") && s.optBoolean("control")
                    }.getOrDefault(false)
                    // Example: checks at 15 s and 30 s both fail, so the streak reaches 2 and a
                    // rejoin runs about 30 s after the first miss. One good check in between
                    // resets it.
                    deadStreak = if (alive) 0 else deadStreak + 1
                    if (deadStreak >= 2) {
                        deadStreak = 0
                        // ensureUp takes the lock itself; this does not deadlock because the loop
                        // runs in its own coroutine, not inside the ensureUp call that launched
                        // it. If the recheck finds the session live again, nothing is restarted.
                        ensureUp(app) // detects the dead session and re-joins
                    }
                } else {
                    deadStreak = 0
                }
            }
        }
    }
}
