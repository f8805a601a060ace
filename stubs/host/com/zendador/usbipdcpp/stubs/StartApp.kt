/*
 * The start, under Robolectric (this app's host here): the host's part only. It creates MainActivity
 * from the manifest through Robolectric's activity controller, with the stand-ins of stubs/, through
 * the launcher entry that -Dstart.entry names (BridgeEntry; the portal's own otherwise), prints
 * the page it loaded and the texts the first screen shows, and with -Drobolectric.graphicsMode=NATIVE
 * (x86 only) saves a screenshot to target/start.png. Run: see the README.
 */
package com.zendador.usbipdcpp.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.zendador.usbipdcpp.AppTest
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val entry = System.getProperty("start.entry")?.let { "com.zendador.usbipdcpp.$it" }
        val activity = AppTest.start(entry?.let { Intent().setClassName(RuntimeEnvironment.getApplication(), it) }).get()
        println("Started ${activity.javaClass.name} through ${activity.intent.component?.className}")
        if (entry == null) println("Page loaded: ${shadowOf(AppTest.web(activity)).lastLoadedUrl}")
        println("Texts shown: ${AppTest.texts()}")
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start.png")
        }
    }
}
