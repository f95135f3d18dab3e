/*
 * Drives the VIP screen under Robolectric against the rule's local backend. Each test logs a user
 * in, builds VipActivity and checks what the screen shows and which order the backend records.
 * Paying is a click on the pay row. Because Robolectric only records started activities, the test
 * then builds the WebViewActivity by hand from the recorded intent. The rule starts a fresh
 * backend for every test, so reading orders.values.single() holds only while each test pays once.
 */
package com.ty.qingsong

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import com.ty.qingsong.backend.Backend
import com.ty.qingsong.ui.activity.AgreementActivity
import com.ty.qingsong.ui.activity.VipActivity
import com.ty.qingsong.ui.activity.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The VIP centre and its payment. */
@RunWith(RobolectricTestRunner::class)
class VipTest {
    @get:Rule
    val rule = BackendRule()

    private fun text(vip: VipActivity, id: Int) = vip.findViewById<TextView>(id).text.toString()

    private fun openVip(): VipActivity {
        rule.login()
        val vip = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        waitFor { text(vip, R.id.rb_pay_weixin) == "微信" && text(vip, R.id.tv_money_year).isNotEmpty() && "user/info" in rule.backend.calls }
        // The short sleep and the extra idle (waitFor { true } idles once and returns) let answers
        // that came in after the wait reach the main looper before the test reads the views.
        Thread.sleep(200)
        waitFor { true }
        return vip
    }

    /** Taps pay: the payment page, opened as the app opens it. */
    private fun pay(vip: VipActivity): ActivityController<WebViewActivity> {
        vip.findViewById<View>(R.id.linear_pay).performClick()
        // The pay click only records an intent. Waiting on peekNextStartedActivity leaves that
        // intent in place for nextStartedActivity to take on the next line.
        waitFor { shadowOf(vip).peekNextStartedActivity() != null }
        val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(vip).nextStartedActivity).setup()
        // Waiting for user/payOrderQuery means the opened page has queried its order at least once
        // before the caller inspects it.
        waitFor { "user/payOrderQuery" in rule.backend.calls }
        return page
    }

    @Test
    fun plansAndPayTypesShowAndPayOpensTheUnpaidPaymentPage() {
        val vip = openVip()
        assertEquals(listOf("年卡", "168.0", "￥14/月"), listOf(text(vip, R.id.tv_vip_one_year), text(vip, R.id.tv_money_year), text(vip, R.id.tv_specification_year)))
        assertEquals(listOf("季卡", "68.0", "月卡", "28.0"), listOf(text(vip, R.id.tv_vip_one_quarter), text(vip, R.id.tv_money_quarter), text(vip, R.id.tv_vip_one_month), text(vip, R.id.tv_money_month)))
        assertEquals("支付宝", text(vip, R.id.rb_pay_zhifubao))
        assertEquals(3, vip.findViewById<RecyclerView>(R.id.recycler_vip).adapter!!.itemCount)
        assertEquals(3, vip.findViewById<ViewFlipper>(R.id.view_flipper).childCount)
        assertEquals("用户8000", text(vip, R.id.tv_vip_user_name))
        assertEquals(View.VISIBLE, vip.findViewById<View>(R.id.tv_vip_tip_no_vip).visibility)
        assertEquals(View.VISIBLE, vip.findViewById<View>(R.id.tv_discounts).visibility)
        // Advancing the main looper's clock by two seconds lets the posted countdown updates run,
        // so the remaining-time text is in its ticking format.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(Regex("\\d\\d时\\d\\d分\\d\\d秒").matches(text(vip, R.id.tv_time_remaining)))

        val page = pay(vip).get()
        val order = rule.backend.orders.values.single()
        assertEquals("年卡", order.plan["type"].asString)
        // The default pay type goes into the order as 1. In theChosenPlanAndPayTypeGoIntoTheOrder,
        // tapping rb_pay_weixin gives 2 instead.
        assertEquals(1, order.payType)
        assertEquals("支付", page.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("${rule.backend.baseUrl}/pay/${order.orderNo}", shadowOf(page.findViewById<WebView>(R.id.web_base)).lastLoadedUrl)
        Thread.sleep(200)
        waitFor { true }
        assertFalse(page.isFinishing)
    }

    @Test
    fun aPaidOrderMakesTheUserAMemberAndTheVipScreenReloads() {
        val vip = openVip()
        val page = pay(vip)
        // The billing service's answer, which only a test gives: the order is paid.
        rule.backend.orders.values.single().paidAt = System.currentTimeMillis()
        // Pausing and resuming the page makes it query the order again, and this time the answer
        // says paid. The waits below expect that answer to finish the page with a success toast.
        page.pause().resume()
        waitFor { page.get().isFinishing }
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast())
        // The expected date assumes the year plan gives 365 days from now, just as Backend.vipJson
        // adds the plan's days to the paid time.
        val end = Backend.time("yyyy-MM-dd", System.currentTimeMillis() + 365L * 86_400_000)
        waitFor { text(vip, R.id.tv_user_vip_level) == "有效期至$end" }
        assertEquals(View.GONE, vip.findViewById<View>(R.id.tv_vip_tip_no_vip).visibility)
        assertEquals(View.VISIBLE, vip.findViewById<View>(R.id.linear_user_vip).visibility)
        // The screen's reload after payment shows up as a second user/vip call. settle then lets
        // that answer reach the views, and the flipper must still hold 3 children afterwards.
        waitFor { rule.backend.calls.count { it == "user/vip" } == 2 }
        settle(rule, "user/vip")
        assertEquals(3, vip.findViewById<ViewFlipper>(R.id.view_flipper).childCount)
    }

    @Test
    fun aPlanChosenBeforeThePricesArriveIsTheOnePaid() {
        rule.login()
        // While auth/vipPrice is held, the server delays its answer, so the quarter card is tapped
        // before any price has arrived. Clearing the set releases the answer.
        rule.backend.held += "auth/vipPrice"
        val vip = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        vip.findViewById<View>(R.id.cons_one_quarter).performClick()
        rule.backend.held.clear()
        settle(rule, "auth/vipPrice")
        pay(vip)
        assertEquals("季卡", rule.backend.orders.values.single().plan["type"].asString)
    }

    @Test
    fun theChosenPlanAndPayTypeGoIntoTheOrder() {
        val vip = openVip()
        vip.findViewById<View>(R.id.cons_one_month).performClick()
        // Choosing the month plan hides the discount tag and the countdown row, which the default
        // year plan shows.
        assertEquals(View.INVISIBLE, vip.findViewById<View>(R.id.tv_discounts).visibility)
        assertEquals(View.GONE, vip.findViewById<View>(R.id.linear_time_remaining).visibility)
        vip.findViewById<RadioButton>(R.id.rb_pay_weixin).performClick()
        pay(vip)
        val order = rule.backend.orders.values.single()
        assertEquals("月卡", order.plan["type"].asString)
        assertEquals(2, order.payType)

        vip.findViewById<View>(R.id.tv_agreement).performClick()
        assertEquals(AgreementActivity::class.java.name, shadowOf(vip).nextStartedActivity.component?.className)
    }
}
