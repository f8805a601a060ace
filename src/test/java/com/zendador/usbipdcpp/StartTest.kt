package com.zendador.usbipdcpp

import com.zendador.usbipdcpp.ui.app.APP_URL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startOpensThePortal() {
        val activity = AppTest.start().get()
        assertEquals(APP_URL, shadowOf(AppTest.web(activity)).lastLoadedUrl)
    }
}
