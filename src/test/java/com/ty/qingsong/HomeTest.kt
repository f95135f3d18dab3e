/*
 * Checks the home tab of MainActivity against the test backend. It covers the category tabs, the
 * section list and its more link, and the category pages, along with their empty and reload views.
 * It also covers late replies and replies that are not JSON. The backend's held, replies and calls
 * fields let a test delay a route, replace its reply with raw text, and count its requests.
 * startHome returns only once the all-level list has items.
 */
package com.ty.qingsong

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.ty.qingsong.ui.activity.DetailActivity
import com.ty.qingsong.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home tab against the backend. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val rule = BackendRule()

    private fun tabs(main: MainActivity) = main.findViewById<TabLayout>(R.id.tabLayout)

    private fun allLevels(main: MainActivity) = main.findViewById<RecyclerView>(R.id.recycler_all_level)

    private fun startHome(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The elvis gives 0 while the list or its adapter is still missing, so the wait keeps
        // polling instead of failing on null.
        waitFor { allLevels(main)?.adapter?.itemCount ?: 0 > 0 }
        return main
    }

    @Test
    fun homeShowsTheCategoriesAndSectionsAndMoreSelectsTheCategory() {
        val main = startHome()
        val tabLayout = tabs(main)
        assertEquals(listOf("全部", "助眠", "放松", "冥想", "白噪音"), (0 until tabLayout.tabCount).map { tabLayout.getTabAt(it)!!.text.toString() })
        val list = allLevels(main)
        // The first section row shows its title, subtitle, the more link and its items, one of
        // which is marked VIP.
        assertEquals(listOf("助眠", "伴你入眠", "更多 〉", "深夜细雨", "VIP", "壁炉柴火", "夏夜虫鸣"), texts(list.getChildAt(0)))

        list.getChildAt(0).findViewById<TextView>(R.id.tv_more).performClick()
        // The more link of the first section selects tab 1 and moves the pager to the same page.
        assertEquals(1, tabLayout.selectedTabPosition)
        assertEquals(1, main.findViewById<ViewPager2>(R.id.viewPager2).currentItem)
    }

    @Test
    fun aCategoryTabListsItsBannersAndABannerOpensTheDetail() {
        val main = startHome()
        tabs(main).getTabAt(3)!!.select()
        val grid = homePage(main, 3).findViewById<RecyclerView>(R.id.home_level_recycler)
        // More than one child is needed because the second row is the one read. The first row is
        // the one clicked to open the detail.
        waitFor { grid.childCount > 1 }
        assertEquals(listOf("VIP", "身体扫描"), texts(grid.getChildAt(1)))
        grid.getChildAt(0).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, intent.component?.className)
        assertEquals("level", intent.getStringExtra("come"))
    }

    @Test
    fun anEmptyCategoryShowsTheNoDataView() {
        val main = startHome()
        tabs(main).getTabAt(4)!!.select()
        val page = homePage(main, 4)
        waitFor { page.findViewById<View>(R.id.layout_no_data).visibility == View.VISIBLE }
        assertEquals(View.GONE, page.findViewById<View>(R.id.refreshLayout_level).visibility)
    }

    @Test
    fun aFailedRequestShowsReloadAndReloadFillsTheList() {
        // With the backend stopped the first load fails. A fresh backend is then started and its
        // URL set in the system property before reload, so the retry reaches it.
        rule.backend.stop()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { reloadShown(main) }
        rule.backend = com.ty.qingsong.backend.Backend().start()
        System.setProperty("qingsong.backend", rule.backend.baseUrl)
        homeReload(main).performClick()
        waitFor { allLevels(main)?.adapter?.itemCount ?: 0 > 0 }
        assertEquals(View.GONE, homeReload(main).visibility)
    }

    @Test
    fun repliesThatArriveAfterTheMainScreenClosedAreDropped() {
        // The tabs are still on their way when the screen closes.
        rule.backend.held += "whole/categoryByAudio"
        // The screen is destroyed while the category request is still held. Clearing the hold
        // afterwards lets that reply arrive with no screen left.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        rule.backend.held.clear()
        // Gives the released reply time to come back before the looper is drained.
        Thread.sleep(1000)
        waitFor { true }
        // Then the sections and the items of the four categories are.
        rule.backend.held += listOf("whole/homeBannerByQS", "whole/banner")
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Five tabs mean the category reply came back; the section and banner requests are still
        // held when this screen closes.
        waitFor { tabs(screen.get()).tabCount == 5 }
        screen.pause().stop().destroy()
        rule.backend.held.clear()
        Thread.sleep(1000)
        waitFor { true }
        // Confirms the held section request was actually made, so its late reply did occur.
        assertTrue("whole/homeBannerByQS" in rule.backend.calls)
    }

    @Test
    fun repliesThatAreNotJsonOfferTheReloadAndNoTabsBuildNone() {
        rule.backend.replies["whole/baseInfo"] = "Bad Gateway"
        rule.backend.replies["whole/categoryByAudio"] = "Bad Gateway"
        var main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { reloadShown(main) }
        // Non-JSON replies to both first requests end in the reload view.
        settle(rule, "whole/baseInfo")

        rule.backend.replies["whole/categoryByAudio"] = """{"code":200,"data":{"title":"分类","list":[]},"msg":"success"}"""
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the category route has been called four times in total across both screens,
        // then settles it. The empty list builds zero tabs.
        waitFor { rule.backend.calls.count { it == "whole/categoryByAudio" } == 4 }
        settle(rule, "whole/categoryByAudio")
        assertEquals(0, tabs(main).tabCount)

        rule.backend.replies.remove("whole/categoryByAudio")
        // An HTML error page for the banner route makes the category page show its own reload
        // view.
        rule.backend.replies["whole/banner"] = "<!DOCTYPE html><html><body>502</body></html>"
        main = startHome()
        tabs(main).getTabAt(1)!!.select()
        val page = homePage(main, 1)
        waitFor { page.findViewById<View>(R.id.layout_reload_data).visibility == View.VISIBLE }
    }

    /**
     * The home reload layout is reached through the tab layout's parent, not the activity root.
     */
    private fun homeReload(main: MainActivity): View =
        (tabs(main).parent as View).findViewById(R.id.layout_reload_data)

    private fun reloadShown(main: MainActivity) = homeReload(main).visibility == View.VISIBLE
}
