package com.zendador.usbipdcpp.ui.app
import com.zendador.usbipdcpp.AppTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
@RunWith(RobolectricTestRunner::class)
class WebShellTestDebug {
    @Test fun dbg() {
        val a = AppTest.start().get()
        println("DBG0 " + AppTest.texts())
        AppTest.call(AppTest.bridge(a), "openPanel", 1)
        println("DBG1 " + AppTest.texts())
        AppTest.frames(50)
        println("DBG2 " + AppTest.texts())
        AppTest.call(AppTest.bridge(a), "bid", "T-77", "Road works", "[\"0529:0620\"]", null)
        AppTest.frames(50)
        println("DBG3 " + AppTest.texts())
        val w = shadowOf(AppTest.web(a))
        AppTest.call(AppTest.bridge(a), "pushOn")
        println("DBG4 " + w.lastEvaluatedJavascript)
    }
}
