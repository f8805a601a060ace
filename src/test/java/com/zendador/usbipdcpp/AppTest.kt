/*
 * Drives MainActivity under Robolectric and reads its Compose screens for the tests. start resets
 * the Compose main dispatcher's private flags and sets the window recomposer factory, then builds
 * the activity and pumps frames. Every later helper (click, input, until, call) advances the main
 * looper in 16 ms steps so recomposition and posted work run. Screens are read by walking every
 * view root known to WindowManagerGlobal, collecting the Compose roots and flattening their
 * semantics nodes into text and content descriptions. The USB helpers build a one-interface device
 * and announce it through the shadow UsbManager plus an attach broadcast; the web helpers find the
 * single WebView and call its SBBridge object by method name and argument count.
 */
package com.zendador.usbipdcpp

import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.awaitCancellation
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The one shared test helper: starts MainActivity as the launcher would and reads its screens. */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
object AppTest {
    // Robolectric's clock never settles while an infinite animation asks for frames: such
    // animations wait forever here, as compose ui-test does it.
    private val noInfinite = object : InfiniteAnimationPolicy {
        // Suspending until cancelled means the block never runs, so a screen with an infinite
        // animation still goes idle and frames() can finish.
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
    }

    /**
     * Call this before any other helper in a test. The dispatcher flags and the recomposer factory
     * are process-wide, so each start sets them again; the trailing frames() lets the first
     * composition and its effects run.
     */
    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        // Robolectric empties the main looper after each test, while Compose's main dispatcher
        // still believes its dispatch is queued there: reset that, or nothing recomposes after the
        // first test.
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        // Both names are private fields read by reflection; if either field is absent,
        // getDeclaredField throws NoSuchFieldException and start fails.
        for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
            AndroidUiDispatcher::class.java.getDeclaredField(f).apply { isAccessible = true }.setBoolean(d, false)
        // Every window created after this gets a recomposer that uses noInfinite as its animation
        // policy.
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(noInfinite) }
        val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        frames()
        return c
    }

    /**
     * Each step moves the main looper clock 16 ms, about one frame, and runs whatever falls due;
     * the default of 5 steps advances 80 ms.
     */
    fun frames(n: Int = 5) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /**
     * Between tries it pumps one frame and sleeps 10 ms, so both looper tasks and background
     * threads progress. Wall-clock time bounds the wait, 5000 ms by default, and on timeout the
     * failure lists the texts now on screen.
     */
    fun until(timeoutMs: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; screen shows ${texts()}" }
            frames(1)
            Thread.sleep(10)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        // WindowManagerGlobal holds every view root added in the process, so dialogs and popups
        // are read as well as the activity's own window. mViews is a private field reached by
        // reflection.
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val global = wmg.getMethod("getInstance").invoke(null)
        // toList takes a snapshot, so windows added or removed during the traversal do not disturb
        // the iteration.
        return (wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
    }

    /**
     * Depth-first, with each parent before its children, so results follow tree order; a view that
     * matches is still searched for nested matches.
     */
    private fun <T> find(v: View, type: Class<T>): List<T> =
        (if (type.isInstance(v)) listOf(type.cast(v)!!) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it), type) } } ?: emptyList())

    /**
     * merged=true gives nodes with their descendants' semantics folded in, as a clickable sees
     * them; false gives every node separately.
     */
    private fun nodes(merged: Boolean): List<SemanticsNode> = roots().flatMap { find(it, ViewRootForTest::class.java) }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(merged) }

    /**
     * A node's labels are its Text entries followed by its content descriptions; either one may be
     * absent and then adds nothing.
     */
    private fun labels(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /**
     * An empty result means no Compose text or description is showing in any window.
     */
    fun texts(): List<String> = nodes(false).flatMap { labels(it) }

    /** Clicks the first node showing [text], or the [last] one where a screen shows it twice. */
    fun click(text: String, last: Boolean = false) {
        // Only merged nodes that carry OnClick qualify, so a label inside a button matches through
        // the button's merged node.
        val found = nodes(true).filter { text in labels(it) && SemanticsActions.OnClick in it.config }
        val node = (if (last) found.lastOrNull() else found.firstOrNull())
            ?: error("nothing clickable shows \"$text\"; screen shows ${texts()}")
        // The handler is invoked directly rather than through touch events; frames() then lets the
        // resulting recomposition run.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        frames()
    }

    fun input(label: String, value: String) {
        // Takes the first merged node with this label that accepts SetText; the value replaces the
        // field's whole text.
        val node = nodes(true).firstOrNull { label in labels(it) && SemanticsActions.SetText in it.config }
            ?: error("no field labelled \"$label\"; screen shows ${texts()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        frames()
    }

    /** A USB device with one interface of class [cls] (11 is a CCID smart-card token). */
    fun device(name: String, cls: Int, vid: Int = 0x1234, pid: Int = 0x5678, serial: String? = "S1"): UsbDevice {
        // One configuration with id 1 that holds a single interface, number 0, of class cls with
        // subclass and protocol 0.
        val cfg = UsbConfiguration(1, null, 0, 50).apply { setInterfaces(arrayOf(UsbInterface(0, 0, null, cls, 0, 0))) }
        // The product name "Token" is what the toasts show, and the version "2.10" reaches the
        // USB/IP reply in UsbShareTest as bcdDevice 0x0210.
        return UsbDevice.Builder(name, vid, pid, 0, 0, 0, "Maker", "Token", "2.10", arrayOf(cfg), serial,
            false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            // Answers every package with serial, which may be null for a device without one.
            override fun getSerial(packageName: String?) = serial
        })
    }

    /** Plugs [dev] into the phone, with USB access already [granted] or not. */
    fun attach(activity: MainActivity, dev: UsbDevice, granted: Boolean = true) {
        // The device and its permission state go into the shadow UsbManager before the broadcast,
        // so a receiver that queries the manager on attach finds it.
        shadowOf(activity.usbManager).addOrUpdateUsbDevice(dev, granted)
        activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev))
    }

    /**
     * single() fails unless exactly one WebView is in the activity's view tree.
     */
    fun web(activity: MainActivity): WebView = find(activity.window.decorView, WebView::class.java).single()

    /**
     * Returns the object registered under SBBridge; its type is never needed because call()
     * reaches it by reflection.
     */
    fun bridge(activity: MainActivity): Any = shadowOf(web(activity)).getJavascriptInterface("SBBridge")

    fun call(bridge: Any, method: String, vararg args: Any?): Any? {
        // Takes the first public method with this name and argument count, so overloads of equal
        // arity are not told apart. A type mismatch fails when invoke runs, and frames() runs
        // after every call.
        val m = bridge.javaClass.methods.first { it.name == method && it.parameterCount == args.size }
        return m.invoke(bridge, *args).also { frames() }
    }
}
