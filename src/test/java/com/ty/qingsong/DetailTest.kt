/*
 * Drives the detail screen under Robolectric against the backend held by BackendRule. It checks
 * three things: the item's fields, the collect toggle, and where the play button sends the user,
 * which depends on login and membership. Every test opens the screen through open, then reads
 * views together with the backend's recorded collections and orders. Orders are put straight into
 * the backend, so membership changes between openings of the same intent.
 */
package com.ty.qingsong

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ty.qingsong.backend.Backend
import com.ty.qingsong.ui.activity.DetailActivity
import com.ty.qingsong.ui.activity.LoginVerifyCodeActivity
import com.ty.qingsong.ui.activity.PlayingActivity
import com.ty.qingsong.ui.activity.VipActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The detail screen, its collect toggle and the VIP gate. */
@RunWith(RobolectricTestRunner::class)
class DetailTest {
    @get:Rule
    val rule = BackendRule()

    /**
     * Waits until the no-data layout is gone, so every assertion runs after the item has filled
     * the views. Returning straight after setup would read empty fields.
     */
    private fun open(intent: Intent): DetailActivity {
        val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        waitFor { detail.findViewById<View>(R.id.layout_no_data).visibility == View.GONE }
        return detail
    }

    /**
     * Compares by the resource id the shown drawable was created from, because a drawable instance
     * cannot be compared with an R.mipmap id.
     */
    private fun collectIcon(detail: DetailActivity) =
        shadowOf(detail.findViewById<ImageView>(R.id.img_collect).drawable).createdFromResId

    @Test
    fun detailShowsTheItemAndCollectToggles() {
        rule.login()
        val detail = open(detailIntentFromHome(3, 0))
        assertEquals("呼吸练习", detail.findViewById<TextView>(R.id.tv_detail_name).text.toString())
        assertEquals("08:00", detail.findViewById<TextView>(R.id.tv_detail_time).text.toString())
        assertEquals("3050人在听", detail.findViewById<TextView>(R.id.tv_listener_number).text.toString())
        assertEquals(5, detail.findViewById<RecyclerView>(R.id.recycler_user_picture).adapter!!.itemCount)
        assertEquals("播放", detail.findViewById<Button>(R.id.btn_play).text.toString())
        assertEquals(R.mipmap.ic_detail_collect_no, collectIcon(detail))

        // The first tap adds a single collection with banner id 106 for the item opened by
        // detailIntentFromHome(3, 0). The second tap removes it, leaving the backend list empty.
        detail.findViewById<View>(R.id.img_collect).performClick()
        waitFor { collectIcon(detail) == R.mipmap.ic_detail_collected }
        assertEquals(listOf(106), rule.backend.collections.map { it.bannerId })
        detail.findViewById<View>(R.id.img_collect).performClick()
        waitFor { collectIcon(detail) == R.mipmap.ic_detail_collect_no }
        assertEquals(0, rule.backend.collections.size)
    }

    @Test
    fun vipOnlyItemsPlayForMembersAndSendOthersToVip() {
        val user = rule.login()
        // The same intent is opened three times. Only the order state changes between them: no
        // order, then an expired one, then a current one.
        val intent = detailIntentFromHome(3, 1)

        var detail = open(intent)
        val play = detail.findViewById<Button>(R.id.btn_play)
        assertEquals("加入会员专享", play.text.toString())
        play.performClick()
        waitFor { shadowOf(detail).peekNextStartedActivity() != null }
        assertEquals(VipActivity::class.java.name, shadowOf(detail).nextStartedActivity.component?.className)

        // Puts the order straight into the backend map, keyed by its number, so no payment flow is
        // needed for the app to see a membership.
        val order = Backend.Order("T1", user.id, yearPlan(), 1, System.currentTimeMillis())
        rule.backend.orders[order.orderNo] = order
        // Moves the payment back 400 days (86_400_000 ms each), past the plan's 365 days. Play
        // then only shows the expiry toast.
        order.paidAt = System.currentTimeMillis() - 400L * 86_400_000
        detail = open(intent)
        detail.findViewById<View>(R.id.btn_play).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "您的会员已到期" }

        // A payment dated now lies inside the 365 days, so play opens the player and passes the
        // item as a serializable extra.
        order.paidAt = System.currentTimeMillis()
        detail = open(intent)
        detail.findViewById<View>(R.id.btn_play).performClick()
        waitFor { shadowOf(detail).peekNextStartedActivity() != null }
        val next = shadowOf(detail).nextStartedActivity
        assertEquals(PlayingActivity::class.java.name, next.component?.className)
        assertNotNull(next.getSerializableExtra("detail_data"))
    }

    @Test
    fun loggedOutCollectStartsTheLogin() {
        // There is no login here, so tapping collect opens the code login screen and the backend
        // gets no collection.
        val detail = open(detailIntentFromHome(3, 0))
        detail.findViewById<View>(R.id.img_collect).performClick()
        waitFor { shadowOf(detail).peekNextStartedActivity() != null }
        assertEquals(LoginVerifyCodeActivity::class.java.name, shadowOf(detail).nextStartedActivity.component?.className)
        assertEquals(0, rule.backend.collections.size)
    }

    /**
     * Builds the plan as a Gson JsonObject with a 365-day length, the form Backend.Order takes.
     */
    private fun yearPlan() = com.google.gson.JsonParser.parseString("""{"type":"年卡","title":"年度会员","day":365,"money":168.0}""").asJsonObject
}
