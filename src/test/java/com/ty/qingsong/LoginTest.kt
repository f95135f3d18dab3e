/*
 * Tests the three ways to log in and then logout. One-key login runs on the SDK's
 * LoginAuthActivity with the device number, SMS code login on LoginVerifyCodeActivity, and
 * password login on LoadingActivity. It also checks the Mine tab that shows the user, and the
 * logout dialog. Pages are built through start, which points the intent at the wanted class. On
 * the one-key page, views are found by type through find, which takes the first CheckBox or Button
 * in the view tree.
 */
package com.ty.qingsong

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.blankj.utilcode.util.SPStaticUtils
import com.google.android.material.tabs.TabLayout
import com.mobile.auth.gatewayauth.LoginAuthActivity
import com.ty.qingsong.ui.activity.LoadingActivity
import com.ty.qingsong.ui.activity.LoginVerifyCodeActivity
import com.ty.qingsong.ui.activity.MainActivity
import com.ty.qingsong.util.encrypt.md5
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Login in its three forms, the "Mine" tab and logout. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val rule = BackendRule()

    /** The main screen on its "Mine" tab. */
    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        // Tab 2 is the Mine tab.
        it.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        waitFor { true }
    }

    private fun mineName(main: MainActivity) =
        main.findViewById<View>(R.id.linear_head).findViewById<TextView>(R.id.tv_name).text.toString()

    private fun setDeviceNumber(number: String) {
        val app = RuntimeEnvironment.getApplication()
        // Reading the line number needs the phone permissions; granting them and setting the
        // number lets one-key login find it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS)
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setLine1Number(number)
    }

    /** Taps the "Mine" head row, logged out: the one-key login page opens. */
    private fun openLoginPage(main: MainActivity): Intent? {
        main.findViewById<View>(R.id.linear_head).performClick()
        waitFor { true }
        // nextStartedActivity consumes the intent, so this returns null if the tap started
        // nothing.
        return shadowOf(main).nextStartedActivity
    }

    private inline fun <reified T : View> find(view: View): T? = find(view, T::class.java)

    /**
     * A depth-first search: the view itself wins, then its children in order. The first match is
     * returned, or null if there is none.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent()) =
        Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get()

    @Test
    fun oneKeyLoginWithTheDeviceNumberShowsTheUserOnMine() {
        setDeviceNumber("13900001111")
        val main = startMain()
        assertEquals("未登录/注册", mineName(main))
        val page = start(LoginAuthActivity::class.java, openLoginPage(main)!!)
        find<CheckBox>(page.window.decorView)!!.performClick()
        find<Button>(page.window.decorView)!!.performClick()
        // The shown name is 用户 plus the last four digits of the number, here 1111.
        waitFor { mineName(main) == "用户1111" }
        assertTrue(MyApp.isLogin)
        // The token held by MyApp equals the one saved through SPStaticUtils.
        assertEquals(MyApp.loginToken, SPStaticUtils.getString("sp_key_user_token"))
        assertTrue(page.isFinishing)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.linear_login_out).visibility)
    }

    @Test
    fun withoutThePrivacyBoxTheOtherWaysOnlyAskForConsent() {
        setDeviceNumber("13900001111")
        val main = startMain()
        val page = start(LoginAuthActivity::class.java, openLoginPage(main)!!)
        // Without the privacy box checked, each of the other ways only toasts for consent.
        for (id in listOf(R.id.linear_wechat, R.id.linear_phone, R.id.linear_sina)) {
            page.findViewById<View>(id).performClick()
            waitFor { true }
            assertEquals("请同意用户协议", ShadowToast.getTextOfLatestToast())
        }
        find<Button>(page.window.decorView)!!.performClick()
        assertEquals("请同意服务条款", ShadowToast.getTextOfLatestToast())
        // Nothing was started and the user is still logged out.
        assertEquals(null, shadowOf(main).nextStartedActivity)
        assertFalse(MyApp.isLogin)

        find<CheckBox>(page.window.decorView)!!.performClick()
        // With the box checked, phone opens password login. WeChat and Weibo report failures by
        // toast, as neither client is present.
        page.findViewById<View>(R.id.linear_phone).performClick()
        assertEquals(LoadingActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        page.findViewById<View>(R.id.linear_wechat).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "您还没有安装微信客户端" }
        page.findViewById<View>(R.id.linear_sina).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "微博授权出错" }
    }

    @Test
    fun smsCodeLoginChecksThePhoneAndTheCode() {
        val page = start(LoginVerifyCodeActivity::class.java)
        val phone = page.findViewById<EditText>(R.id.edit_phone_number)
        val code = page.findViewById<EditText>(R.id.edit_code)
        // Ten digits fail the check before any request, so sendSms is never called.
        phone.setText("1390000111")
        page.findViewById<View>(R.id.tv_verification_code).performClick()
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast())
        assertFalse("whole/sendSms" in rule.backend.calls)

        phone.setText("13900001111")
        page.findViewById<View>(R.id.tv_verification_code).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "发送成功" }
        // Picks a code different from the one the backend sent: 000000, unless that was the code
        // sent, then 111111.
        code.setText("000000".takeIf { it != rule.backend.smsCodes["13900001111"] } ?: "111111")
        page.findViewById<View>(R.id.btn_login).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertFalse(MyApp.isLogin)

        code.setText(rule.backend.smsCodes["13900001111"])
        page.findViewById<View>(R.id.btn_login).performClick()
        waitFor { page.isFinishing }
        assertTrue(MyApp.isLogin)
        // A successful code login finishes the page with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
    }

    @Test
    fun passwordLoginTakesTheStoredPasswordOnly() {
        val user = rule.login("13700002222")
        // The backend holds the md5 of secret1, so only that plain text matches.
        user.password = "secret1".md5()
        // Clearing the tokens and the login flag leaves the user stored but logged out.
        rule.backend.tokens.clear()
        MyApp.isLogin = false
        val page = start(LoadingActivity::class.java)
        page.findViewById<EditText>(R.id.edit_phone_number).setText("13700002222")
        page.findViewById<EditText>(R.id.edit_psw).setText("wrong")
        page.findViewById<View>(R.id.btn_login).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "账号或密码错误" }
        assertFalse(MyApp.isLogin)

        page.findViewById<EditText>(R.id.edit_psw).setText("secret1")
        page.findViewById<View>(R.id.btn_login).performClick()
        waitFor { page.isFinishing }
        assertTrue(MyApp.isLogin)
        // The new token maps to the same user in the backend.
        assertEquals(user.id, rule.backend.tokens[MyApp.loginToken])

        page.findViewById<View>(R.id.tv_forget).performClick()
        // Forget opens a page with come set to forget.
        assertEquals("forget", shadowOf(page).nextStartedActivity.getStringExtra("come"))
    }

    @Test
    fun logoutForgetsTheTokenAndShowsTheLoggedOutLook() {
        rule.login("13600003333")
        val token = MyApp.loginToken
        val main = startMain()
        waitFor { mineName(main) == "用户3333" }
        main.findViewById<View>(R.id.linear_login_out).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_sure).performClick()
        waitFor { mineName(main) == "未登录/注册" }
        assertFalse(MyApp.isLogin)
        // Logout stores an empty token and removes the old one from the backend.
        assertEquals("", SPStaticUtils.getString("sp_key_user_token"))
        assertFalse(token in rule.backend.tokens)
        assertEquals(View.GONE, main.findViewById<View>(R.id.linear_login_out).visibility)
    }

    @Test
    fun aLogoutAnsweredAfterTheScreenClosedStillForgetsTheToken() {
        rule.login()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen.get().findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        waitFor { "user/info" in rule.backend.calls }
        // Holding user/out delays its reply until after the screen is destroyed. The token is
        // still cleared when that reply arrives.
        rule.backend.held += "user/out"
        screen.get().findViewById<View>(R.id.linear_login_out).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_sure).performClick()
        screen.pause().stop().destroy()
        rule.backend.held.clear()
        settle(rule, "user/out")
        assertFalse(MyApp.isLogin)
        assertEquals("", SPStaticUtils.getString("sp_key_user_token"))
    }
}
