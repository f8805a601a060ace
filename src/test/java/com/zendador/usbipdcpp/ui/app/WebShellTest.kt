/*
 * Starts MainActivity and drives its web shell from outside. The page's side is played by calling
 * SBBridge methods through AppTest and by invoking the WebView's client and chrome client
 * directly, while Robolectric shadows record loaded URLs, evaluated JavaScript, started
 * activities, permission requests and notifications. Tests cover start and deep-link URLs, shared
 * PDFs, navigation and error policy, file choosing with the camera, back handling, sign-in, push
 * and the CorrRing alarm with its screen. idle advances looper time so delayed retries and
 * timeouts fire, and grant completes the last permission request.
 */
package com.zendador.usbipdcpp.ui.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewRenderProcess
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.google.firebase.messaging.RemoteMessage
import com.zendador.usbipdcpp.AppTest
import com.zendador.usbipdcpp.BuildConfig
import com.zendador.usbipdcpp.MainActivity
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager

/** The web shell as MainActivity starts it: the test plays the page through SBBridge and the clients. */
@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = "https://${BuildConfig.APP_HOST}"
    /**
     * A getter, so each use looks up the notification manager's shadow afresh.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    /**
     * Runs the main looper tasks that fall due within ms of simulated time; no real time passes.
     */
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

    /**
     * Goes through the back dispatcher, so the activity's enabled callbacks decide what back does.
     */
    private fun back(a: Activity) = (a as MainActivity).onBackPressedDispatcher.onBackPressed().also { AppTest.frames() }

    // Grants the activity's last permission request as the system dialog would.
    private fun grant(a: Activity) {
        val r = shadowOf(a).lastRequestedPermission
        shadowOf(app).grantPermissions(*r.requestedPermissions)
        // A zero-filled IntArray reads as granted for every permission, since
        // PackageManager.PERMISSION_GRANTED is 0.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size))
        AppTest.frames()
    }

    /**
     * A GET with a user gesture, for the main frame unless main is false.
     */
    private fun req(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun startOpensPortalAndRestoresKeptSession() {
        val a = AppTest.start().get()
        assertEquals(BuildConfig.START_URL, shadowOf(AppTest.web(a)).lastLoadedUrl)
        val cm = CookieManager.getInstance()
        cm.setCookie("$host/", "sb_user=ana")
        // keepSession stores the host's cookies; after every cookie is removed, a fresh start must
        // bring sb_user back.
        AppTest.call(AppTest.bridge(a), "keepSession")
        cm.removeAllCookies(null)
        AppTest.start()
        assertTrue(cm.getCookie("$host/").contains("sb_user=ana"))
    }

    @Test fun deepLinksMoveThePageOnlyOnTheAppHost() {
        // A link to another host still loads START_URL, as a start with no link does.
        assertEquals(BuildConfig.START_URL, shadowOf(AppTest.web(AppTest.start(view("https://elsewhere.example/x")).get())).lastLoadedUrl)
        val c = AppTest.start(view("$host/home/tender/7"))
        val w = shadowOf(AppTest.web(c.get()))
        assertEquals("$host/home/tender/7", w.lastLoadedUrl)
        // On the running activity a foreign-host link leaves the page where it is.
        c.newIntent(view("https://elsewhere.example/profile")).also { AppTest.frames() }
        assertEquals("$host/home/tender/7", w.lastLoadedUrl)
        c.newIntent(view("$host/profile")).also { AppTest.frames() }
        assertEquals("$host/profile", w.lastLoadedUrl)
    }

    @Test fun sharedPdfMovesPageToImportAndBridgeHandsItOver() {
        val c = AppTest.start()
        val f = File(app.cacheDir, "bid.pdf").apply { writeText("%PDF-1.4") }
        // A share to the running activity arrives through onNewIntent.
        c.newIntent(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)))
        AppTest.frames()
        assertEquals("$host/abstract-import", shadowOf(AppTest.web(c.get())).lastLoadedUrl)
        // sharedPdf answers with JSON holding the file name and its bytes in Base64; flag 0 is
        // Base64.DEFAULT.
        val pdf = JSONObject(AppTest.call(AppTest.bridge(c.get()), "sharedPdf") as String)
        assertEquals("bid.pdf", pdf.getString("name"))
        assertEquals("%PDF-1.4", String(Base64.decode(pdf.getString("data"), 0)))
        // A share that starts the app opens the page on the import too.
        val cold = AppTest.start(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)))
        assertEquals("$host/abstract-import", shadowOf(AppTest.web(cold.get())).lastLoadedUrl)
    }

    @Test fun pagePolicies() {
        val a = AppTest.start().get()
        val web = AppTest.web(a)
        val w = shadowOf(web)
        val client = w.webViewClient
        // false lets the WebView load its own host; true means the app handled the link, here by
        // starting a VIEW activity.
        assertFalse(client.shouldOverrideUrlLoading(web, req("$host/login")))
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://maps.example/p")))
        assertEquals("https://maps.example/p", shadowOf(app).nextStartedActivity.dataString)
        // An intent: link nothing handles opens its web fallback in a browser.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(view("https://get.example/app").addCategory(Intent.CATEGORY_BROWSABLE), android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        assertTrue(client.shouldOverrideUrlLoading(web, req("intent://scan/#Intent;scheme=zx;package=none.app;S.browser_fallback_url=https%3A%2F%2Fget.example%2Fapp;end")))
        assertEquals("https://get.example/app", shadowOf(app).nextStartedActivity.dataString)
        // A failed main page shows the error page, then retries; a failed image does nothing.
        val err = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        client.onReceivedError(web, req("$host/img.png", main = false), err)
        // A failed subresource loads no error page.
        assertNull(w.lastLoadDataWithBaseURL)
        client.onReceivedError(web, req("$host/tenders"), err)
        assertTrue(w.lastLoadDataWithBaseURL.data.contains("Can't reach"))
        // 6000 ms of looper time is enough for the automatic retry to load the failed URL again.
        idle(6000)
        assertEquals("$host/tenders", w.lastLoadedUrl)
        // A page stuck loading is reloaded at most twice.
        repeat(3) { client.onPageStarted(web, "$host/tenders", null); idle(25_000) }
        assertEquals(2, w.reloadInvocations)
        // A hung renderer is killed; a dead one rebuilds the screen.
        var killed = false
        // The hung renderer is ended through terminate.
        UnresponsiveRenderClient().onRenderProcessUnresponsive(web, object : WebViewRenderProcess() {
            override fun terminate() = true.also { killed = true }
        })
        assertTrue(killed)
        // Returning true tells the WebView the app dealt with the dead renderer, so the app
        // process keeps running.
        assertTrue(client.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
    }

    @Test fun fileChooserAndCamera() {
        val a = AppTest.start().get()
        val web = AppTest.web(a)
        val chrome = shadowOf(web).webChromeClient
        var got: Array<Uri>? = null
        val cb = ValueCallback<Array<Uri>> { got = it }
        fun params(capture: Boolean, type: String) = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(type)
            override fun isCaptureEnabled() = capture
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(type)
        }
        // Returning true takes ownership of the callback, which then owes exactly one answer.
        assertTrue(chrome.onShowFileChooser(web, cb, params(false, "application/pdf")))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).nextStartedActivityForResult.intent.action)
        // A capture input answers the pending chooser with nothing, asks for the camera, then
        // hands back the photo the camera wrote.
        chrome.onShowFileChooser(web, cb, params(true, "image/*"))
        // Both choosers share cb: the first one was answered with null, so got is still null.
        assertNull(got)
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        grant(a)
        val shot = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // RESULT_OK carries no data; the photo's Uri comes from the file the app handed the
        // camera, under the app's "<package>.files" authority.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null)
        AppTest.frames()
        assertEquals("${a.packageName}.files", got!!.single().authority)
        // getUserMedia: the camera only for the app's own host.
        fun media(origin: String): String {
            var said = ""
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(r: Array<String>) { said = "grant" }
                override fun deny() { said = "deny" }
            })
            return said
        }
        // The camera request is granted for the app's own host and denied for any other origin.
        assertEquals("grant", media(host))
        assertEquals("deny", media("https://elsewhere.example"))
    }

    @Test fun backClosesPanelLeavesFromHomeElseStepsBack() {
        val a = AppTest.start().get()
        AppTest.call(AppTest.bridge(a), "openPanel", 1)
        assertTrue(AppTest.texts().contains("Your token and the secure link"))
        back(a)
        // Back first closes the panel without leaving the app.
        assertTrue(AppTest.texts().isEmpty())
        assertFalse(shadowOf(a).isTaskMovedToBack)
        // DeepLink.url tells the back logic which page is showing: off the home page, with
        // history, back steps the WebView back.
        DeepLink.url.value = "$host/home/tender/7"
        AppTest.frames()
        shadowOf(AppTest.web(a)).setCanGoBack(true)
        back(a)
        assertEquals(1, shadowOf(AppTest.web(a)).goBackInvocations)
        DeepLink.url.value = "$host/home"
        AppTest.frames()
        // On /home, back moves the task behind others rather than stepping back.
        back(a)
        assertTrue(shadowOf(a).isTaskMovedToBack)
    }

    @Test fun bidShowsCockpitWithTheRequest() {
        val a = AppTest.start().get()
        AppTest.call(AppTest.bridge(a), "bid", "T-77", "Road works", "[\"0529:0620\"]", null)
        assertTrue(AppTest.texts().containsAll(listOf("T-77", "Road works")))
        back(a)
        assertTrue(AppTest.texts().isEmpty())
    }

    @Test fun pushOnAsksPermissionThenRepliesToPage() {
        val a = AppTest.start().get()
        val b = AppTest.bridge(a)
        val w = shadowOf(AppTest.web(a))
        // pushOn first requests POST_NOTIFICATIONS, and pushStatus stays off until that permission
        // is granted.
        AppTest.call(b, "pushOn")
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        assertEquals("off", AppTest.call(b, "pushStatus"))
        grant(a)
        // No Firebase app here: the token fetch fails three times and the page is told so.
        repeat(10) { idle(1000) }
        assertTrue(w.lastEvaluatedJavascript.startsWith("window.onSBPush") && w.lastEvaluatedJavascript.contains("no_token"))
        assertEquals("on", AppTest.call(b, "pushStatus"))
        AppTest.call(b, "pushOff")
        assertEquals("off", AppTest.call(b, "pushStatus"))
    }

    @Test fun alarmFromThePage() {
        val a = AppTest.start().get()
        val b = AppTest.bridge(a)
        AppTest.call(b, "corrRing", true)
        // With push never switched on, the alarm reports push_off even after being enabled.
        assertEquals("push_off", AppTest.call(b, "corrRingStatus"))
        AppTest.call(b, "corrRingTest")
        // The test alarm posts its ringing notification within 8 s of looper time.
        idle(8000)
        assertNotNull(nm.getNotification(CorrRing.ID_RING))
        AppTest.call(b, "corrRingSettings", "full")
        // The "full" setting opens the system page for full-screen intent permission.
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun signInRepliesToPageWithError() {
        // A phone with neither the credential service nor Google's provider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val a = AppTest.start().get()
        val w = shadowOf(AppTest.web(a))
        AppTest.call(AppTest.bridge(a), "signIn", "client-1")
        // until, because the error reaches the page's onSBGoogle callback asynchronously.
        AppTest.until { w.lastEvaluatedJavascript?.startsWith("window.onSBGoogle") == true }
        assertTrue(w.lastEvaluatedJavascript.contains("error"))
    }

    @Test fun pushMessageNotifiesRingsOrStaysQuiet() {
        val c = AppTest.start()
        val s = Robolectric.setupService(SBMessagingService::class.java)
        fun msg(vararg d: Pair<String, String>) = RemoteMessage.Builder("sb@fcm.googleapis.com").setData(mapOf(*d)).build()
        s.onMessageReceived(msg("title" to "New tender", "url" to "/home/tender/9", "tag" to "t9"))
        // While push is off, an incoming message posts nothing.
        assertTrue(nm.allNotifications.isEmpty())
        Push.setOn(app, true)
        s.onMessageReceived(msg("title" to "New tender", "url" to "/home/tender/9", "tag" to "t9"))
        // The notification is posted under the message's tag with id 1.
        val n = nm.getNotification("t9", 1)
        assertEquals("New tender", n.extras.getString("android.title"))
        // Its tap lands on the open app and moves the page.
        c.newIntent(shadowOf(n.contentIntent).savedIntent).also { AppTest.frames() }
        assertEquals("$host/home/tender/9", shadowOf(AppTest.web(c.get())).lastLoadedUrl)
        // An ordinary message never rings the alarm.
        assertNull(nm.getNotification(CorrRing.ID_RING))
        CorrRing.setOn(app, true)
        // A corr_ring message rings once CorrRing is on.
        s.onMessageReceived(msg("kind" to "corr_ring", "tid" to "5"))
        assertNotNull(nm.getNotification(CorrRing.ID_RING))
    }

    // The alarm screen, started as the ringing notification's full-screen intent starts it.
    private fun ringScreen(): Activity {
        CorrRing.ring(app, mapOf("tid" to "5", "tender" to "Bridge repair"))
        // The ringing notification's full-screen intent is taken and used to start
        // CorrRingActivity, as the system would.
        return Robolectric.buildActivity(CorrRingActivity::class.java, shadowOf(nm.getNotification(CorrRing.ID_RING).fullScreenIntent).savedIntent)
            .setup().get().also { AppTest.frames() }
    }

    // Slides the knob by dx pixels, as a finger would.
    private fun slide(a: Activity, dx: Float) {
        // Returns the first Compose root found depth-first under the view.
        fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        val r = root(a.window.decorView)!!
        // The knob is the node whose content description starts with "Slide"; every touch targets
        // its centre height.
        val p = r.semanticsOwner.getAllSemanticsNodes(false)
            .first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.any { d -> d.startsWith("Slide") } == true }
            .boundsInRoot.center
        val t0 = SystemClock.uptimeMillis()
        // Every event shares down time t0, so all of them form one gesture; ten moves of dx/10
        // each, with a frame between, carry the knob the full dx.
        fun touch(action: Int, x: Float) = r.view.dispatchTouchEvent(MotionEvent.obtain(t0, SystemClock.uptimeMillis(), action, x, p.y, 0))
        touch(MotionEvent.ACTION_DOWN, p.x)
        for (i in 1..10) { AppTest.frames(1); touch(MotionEvent.ACTION_MOVE, p.x + dx * i / 10) }
        touch(MotionEvent.ACTION_UP, p.x + dx)
        AppTest.frames()
    }

    @Test fun alarmScreenCloseOpenAndStop() {
        var a = ringScreen()
        assertTrue(AppTest.texts().contains("Bridge repair"))
        // Sliding left closes: the screen finishes and every notification is gone.
        slide(a, -2000f)
        assertTrue(a.isFinishing)
        assertTrue(nm.allNotifications.isEmpty())
        a = ringScreen()
        // Sliding right opens the tender page for tid 5 and stops the ring.
        slide(a, 2000f)
        assertEquals("$host/home/tender/5", shadowOf(a).nextStartedActivity.dataString)
        assertNull(nm.getNotification(CorrRing.ID_RING))
        // The notification's Close action: the ring stops, its quiet twin stays.
        CorrRing.ring(app, mapOf("tid" to "6"))
        // actions[0] is the Close action; sending its PendingIntent and idling lets its receiver
        // run.
        nm.getNotification(CorrRing.ID_RING).actions[0].actionIntent.send()
        idle(100)
        assertNull(nm.getNotification(CorrRing.ID_RING))
        assertNotNull(nm.getNotification(CorrRing.ID_QUIET))
    }
}
