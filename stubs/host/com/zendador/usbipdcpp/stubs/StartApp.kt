/*
 * The start, under Robolectric (this app's host here): the host's part only. It creates MainActivity
 * from the manifest through Robolectric's activity controller, with the stand-ins of stubs/, prints
 * the page it loaded and the texts the first screen shows, and with -Drobolectric.graphicsMode=NATIVE
 * (x86 only) saves a screenshot to target/start.png. Run: see the README.
 */
package com.zendador.usbipdcpp.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import com.zendador.usbipdcpp.AppTest
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = AppTest.start().get()
        println("Started ${activity.javaClass.name}")
        println("Page loaded: ${shadowOf(AppTest.web(activity)).lastLoadedUrl}")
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
