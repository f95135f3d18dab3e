package com.ty.qingsong

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.blankj.utilcode.util.SPStaticUtils
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.ty.qingsong.adapter.ViewPagerAdapter
import com.ty.qingsong.backend.Backend
import com.ty.qingsong.ui.activity.MainActivity
import org.robolectric.Robolectric
import com.ty.qingsong.util.setLoginToken
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.UUID

/**
 * Starts a fresh backend stand-in for each test, points the app at it and starts the app's own
 * state from a first launch.
 */
class BackendRule : ExternalResource() {
    lateinit var backend: Backend

    override fun before() {
        backend = Backend().start()
        System.setProperty("qingsong.backend", backend.baseUrl)
        // utilcode keeps the first test's preferences: start each test from a first launch.
        SPStaticUtils.clear()
        MyApp.isLogin = false
        MyApp.loginToken = ""
        MyApp.userData = null
        // The host's media: every source plays for 3 minutes.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(180_000, 0) }
    }

    override fun after() {
        backend.stop()
        System.clearProperty("qingsong.backend")
    }

    /** A user of the backend, logged in as the app stores a login. */
    fun login(mobile: String = "13800138000"): Backend.User {
        val user = Backend.User(backend.users.size + 10001, mobile, "用户" + mobile.takeLast(4), System.currentTimeMillis())
        backend.users.add(user)
        val token = UUID.randomUUID().toString()
        backend.tokens[token] = user.id
        setLoginToken(token)
        MyApp.loginToken = token
        MyApp.isLogin = true
        return user
    }
}

/** Runs the main looper until [done] holds, letting the backend answer in between. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/** Waits until the backend has answered [endpoint] and the app has taken the answer. */
fun settle(rule: BackendRule, endpoint: String) {
    waitFor { endpoint in rule.backend.calls }
    Thread.sleep(300)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The texts of the shown text views under [view], in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The page of the home tab at [position], inside the main pager's home fragment. */
fun homePage(main: MainActivity, position: Int): View {
    val home = main.supportFragmentManager.findFragmentByTag("f0")!!
    val pager = home.requireView().findViewById<ViewPager2>(R.id.viewPager2)
    return (pager.adapter as ViewPagerAdapter).fragments[position].requireView()
}

/** Opens the main screen and, on the home tab at [tab], taps the item at [index]: the detail's intent. */
fun detailIntentFromHome(tab: Int, index: Int): Intent {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitFor { main.findViewById<TabLayout>(R.id.tabLayout).tabCount > tab }
    main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
    val grid = homePage(main, tab).findViewById<RecyclerView>(R.id.home_level_recycler)
    waitFor { grid.childCount > index }
    grid.getChildAt(index).performClick()
    return shadowOf(main).nextStartedActivity
}
