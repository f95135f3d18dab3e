package com.ty.qingsong

import android.os.Looper
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.ty.qingsong.ui.activity.MainActivity
import com.ty.qingsong.ui.activity.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    @Test
    fun agreeingOpensMainWithThreeTabs() {
        println("time=" + System.currentTimeMillis())
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.tv_dialog_positive).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val next = shadowOf(welcome).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(3, main.findViewById<TabLayout>(R.id.tab_layout).tabCount)
    }
}
