/*
 * Covers the welcome agreement and MainActivity. Accepting stores uminit "1" in the umeng
 * preferences and starts MainActivity after 2 s, so a later launch shows no dialog. Declining
 * finishes the screen with nothing started. The main-screen tests check login restore, the bus
 * switching to the hypnosis tab, a stale token, the update prompt for a newer server version, and
 * exit on a double back press.
 */
package com.ty.qingsong

import android.os.Looper
import android.view.KeyEvent
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.ty.qingsong.livedatabus.LiveDataBus
import com.ty.qingsong.livedatabus.event.EVENT_MAINACTIVITY_TAG
import com.ty.qingsong.third.umeng.SharedPreferencesHelper
import com.ty.qingsong.ui.activity.MainActivity
import com.ty.qingsong.ui.activity.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The agreement on first launch and the main screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = BackendRule()

    private fun launchWelcome() = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()

    @Test
    fun agreeingOpensMainOnceAndLaterLaunchesSkipTheDialog() {
        val welcome = launchWelcome()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("用户协议与隐私条款", dialog.findViewById<TextView>(R.id.tv_dialog_title).text)
        dialog.findViewById<TextView>(R.id.tv_dialog_positive).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component?.className)
        // The stored flag is what lets the second launch skip the dialog. ShadowDialog.reset
        // clears the first dialog, so a null latest dialog proves no new one was shown.
        assertEquals("1", SharedPreferencesHelper(welcome, "umeng").getSharedPreference("uminit", ""))

        ShadowDialog.reset()
        val again = launchWelcome()
        assertNull(ShadowDialog.getLatestDialog())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }

    @Test
    fun decliningClosesTheApp() {
        val welcome = launchWelcome()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_dialog_negative).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(welcome.isFinishing)
        assertNull(shadowOf(welcome).nextStartedActivity)
    }

    @Test
    fun mainLoadsTheUserAndSwitchesToHypnosisOnTheBus() {
        rule.login()
        // The login flag starts false; MainActivity must set it true once it has loaded the user.
        MyApp.isLogin = false
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { MyApp.userData != null }
        assertTrue(MyApp.isLogin)
        assertEquals("用户8000", MyApp.userData!!.user_info.nickname)

        // "show_hypnosis" must select page 1 and colour tab 1's label color_05C4C6.
        LiveDataBus.send(EVENT_MAINACTIVITY_TAG, "show_hypnosis")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, main.findViewById<ViewPager2>(R.id.viewpager2).currentItem)
        val tab = main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!
        assertTrue(tab.isSelected)
        assertEquals(ContextCompat.getColor(main, R.color.color_05C4C6), tab.customView!!.findViewById<TextView>(R.id.name).currentTextColor)
    }

    @Test
    fun aStaleTokenLeavesTheUserLoggedOut() {
        rule.login()
        // With the token cleared, user/info is rejected. Once that call settles, the flag stays
        // false and userData stays null.
        rule.backend.tokens.clear()
        MyApp.isLogin = false
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle(rule, "user/info")
        assertFalse(MyApp.isLogin)
        assertNull(MyApp.userData)
    }

    @Test
    fun aNewerServerVersionOffersTheUpdate() {
        // A contact version of 2.0.0 must bring up the update dialog.
        rule.backend.contact.addProperty("version", "2.0.0")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("当前有新版本，是否前往更新？", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_content).text)
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // The first back press only shows a toast; a second press right after finishes the screen.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.isFinishing)
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(main.isFinishing)
        controller.pause().stop().destroy()
        assertTrue(main.isDestroyed)
    }
}
