/*
 * Robolectric tests of CollectionActivity against the BackendRule server. They cover voice
 * collections and their detail screen, a hypnosis item that switches MainActivity's tab, replies
 * that arrive after the screen is destroyed, and the empty state. Each test logs in through the
 * rule and seeds collections with collect before opening the screen.
 */
package com.ty.qingsong

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ty.qingsong.backend.Backend
import com.ty.qingsong.ui.activity.CollectionActivity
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

/** The collections, voices and hypnosis. */
@RunWith(RobolectricTestRunner::class)
class CollectionTest {
    @get:Rule
    val rule = BackendRule()

    /**
     * The new collection's id is the list size plus one, so ids run 1, 2, 3 in call order. The
     * tests use type 1 for voices and type 2 for hypnosis items.
     */
    private fun collect(user: Backend.User, bannerId: Int, type: Int) =
        rule.backend.collections.add(Backend.Collected(rule.backend.collections.size + 1, user.id, bannerId, type))

    @Test
    fun voicesListNewestFirstAndOpenTheDetail() {
        val user = rule.login()
        collect(user, 101, 1)
        collect(user, 104, 1)
        val page = Robolectric.buildActivity(CollectionActivity::class.java).setup().get()
        val list = page.findViewById<RecyclerView>(R.id.recycler_voice)
        // Banner 104 is collected after 101, and the first row is expected to show the newer one's
        // title.
        waitFor { list.childCount == 2 }
        assertEquals(listOf("午后海边", "20:00", "播放"), texts(list.getChildAt(0)))
        list.getChildAt(1).performClick()
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, intent.component?.className)
        assertEquals("collectionvoice", intent.getStringExtra("come"))
    }

    @Test
    fun aHypnosisItemClosesTheScreenAndShowsTheHypnosisTab() {
        val user = rule.login()
        collect(user, 401, 2)
        // MainActivity is built first so that it exists to move to its second tab when the item is
        // tapped.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = Robolectric.buildActivity(CollectionActivity::class.java).setup().get()
        page.findViewById<ViewPager2>(R.id.viewPager2).currentItem = 1
        lateinit var grid: RecyclerView
        // The grid lives on the second page, whose view appears only after the page change, so it
        // is looked up inside the wait.
        waitFor { page.findViewById<RecyclerView>(R.id.recyclerView)?.also { grid = it }?.childCount == 1 }
        grid.getChildAt(0).findViewById<View>(R.id.cons).performClick()
        waitFor { main.findViewById<ViewPager2>(R.id.viewpager2).currentItem == 1 }
        assertTrue(page.isFinishing)
    }

    @Test
    fun repliesThatArriveAfterTheScreenClosedAreDropped() {
        rule.login()
        // The path is added to held before the screen opens and cleared only after destroy. The
        // test then waits for two recorded calls of it before settle runs.
        rule.backend.held += "user/collection"
        val screen = Robolectric.buildActivity(CollectionActivity::class.java).setup()
        screen.get().findViewById<ViewPager2>(R.id.viewPager2).currentItem = 1
        waitFor { true }
        screen.pause().stop().destroy()
        rule.backend.held.clear()
        waitFor { rule.backend.calls.count { it == "user/collection" } == 2 }
        settle(rule, "user/collection")
    }

    @Test
    fun emptyCollectionsShowTheNoDataView() {
        rule.login()
        val page = Robolectric.buildActivity(CollectionActivity::class.java).setup().get()
        waitFor { "user/collection" in rule.backend.calls }
        // The no-data layout is found two parents above recycler_voice.
        waitFor { page.findViewById<View>(R.id.refreshLayout_voice).visibility == View.GONE }
        assertEquals(View.VISIBLE, (page.findViewById<View>(R.id.recycler_voice).parent.parent as View).findViewById<View>(R.id.layout_no_data).visibility)
    }
}
