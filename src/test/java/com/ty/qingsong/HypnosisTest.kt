/*
 * Tests the hypnosis tab, the second tab of MainActivity, whose fragment has the tag f1. It covers
 * the audio categories and the looping audio player, and the five videos kept under the app's
 * movies directory. It also covers swipes between videos and tracks, the guide overlay, mute and
 * collect. showHypnosis stores the controller in screen, so main and state always refer to the
 * latest opening. Private fragment fields are read by reflection, and held backend routes delay
 * lists and downloads.
 */
package com.ty.qingsong

import android.Manifest
import android.media.MediaPlayer
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView
import com.ty.qingsong.adapter.HypnosisVoiceAdapter
import com.ty.qingsong.entity.Collection
import com.ty.qingsong.livedatabus.LiveDataBus
import com.ty.qingsong.livedatabus.event.EVENT_HYPNOSIS
import com.ty.qingsong.ui.activity.LoginVerifyCodeActivity
import com.ty.qingsong.ui.activity.MainActivity
import com.ty.qingsong.util.getMp4List
import com.ty.qingsong.util.mmkv
import com.ty.qingsong.util.video.AudioSampleVideo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The hypnosis tab. */
@RunWith(RobolectricTestRunner::class)
class HypnosisTest {
    @get:Rule
    val rule = BackendRule()

    /**
     * Set by showHypnosis; calling it again replaces the screen that main and state read from.
     */
    private lateinit var screen: ActivityController<MainActivity>
    private val main get() = screen.get()

    @Before
    fun allowStorage() {
        // The user allows storage when asked: the host's part.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** Opens the main screen on the 催眠 tab: its view. */
    private fun showHypnosis(): View {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        waitFor { true }
        // ViewPager2's fragment adapter tags each page "f" plus its item id, so position 1 is f1.
        return main.supportFragmentManager.findFragmentByTag("f1")!!.requireView()
    }

    /**
     * The videos kept on disk in the mp4 folder, as getMp4List reports them.
     */
    private fun kept() = getMp4List("mp4")

    private fun videoFile(id: Int) =
        File(main.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString() + "/qingsong/mp4/" + id).toString()

    private fun playingVideo(view: View) = shadowOf(view.findViewById<VideoView>(R.id.video)).videoURIString

    private fun voices(view: View) = view.findViewById<RecyclerView>(R.id.recycler_hypnosis).adapter as HypnosisVoiceAdapter

    /** The fragment's own state: the tracks of the chosen audio category, or the playing one. */
    private fun state(name: String): Any {
        val fragment = main.supportFragmentManager.findFragmentByTag("f1")!!
        // Reads a private field by reflection. Renaming the field breaks this lookup, and the !!
        // fails on a null value.
        return fragment.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(fragment)!!
    }

    private fun tracks() = (state("mp3Lists") as List<*>).size

    private fun swipe(view: View, dx: Float, dy: Float) {
        val target = view.findViewById<View>(R.id.cons_main)
        val now = SystemClock.uptimeMillis()
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300f, 500f, 0))
        // A down event and an up event 100 ms apart, offset by dx and dy from (300, 500), form one
        // fling. The 320 ms sleep gives what the swipe starts time to finish before the next
        // check.
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 300f + dx, 500f + dy, 0))
        waitFor { true }
        Thread.sleep(320)
    }

    /** The first show, with its five downloads done. */
    private fun showAndDownload(): View {
        val view = showHypnosis()
        waitFor { kept().size == 5 }
        return view
    }

    @Test
    fun firstShowListsTheAudioPlaysItAndKeepsFiveVideos() {
        val view = showHypnosis()
        waitFor { voices(view).itemCount == 3 }
        assertEquals(listOf("雨声", "海浪", "森林"), voices(view).lists.map { it.name })
        assertTrue(voices(view).lists[0].isSelect)
        val audio = view.findViewById<AudioSampleVideo>(R.id.audioVideo)
        waitFor { audio.currentState == GSYVideoView.CURRENT_STATE_PLAYING }
        assertTrue(audio.isLooping)

        // The first video, id 401, plays from its downloaded file, which must not be empty.
        waitFor { playingVideo(view) == videoFile(401) }
        assertTrue(File(videoFile(401)).length() > 0)
        waitFor { kept().size == 5 }
        // The sleep and the extra wait let downloads still being written finish before the kept
        // list is read.
        Thread.sleep(300)
        waitFor { true }
        assertEquals(listOf(401, 402, 403, 404, 405), kept().map { it.id })
        // The kept entries come in id order, so the fifth one is 405.
        assertEquals(videoFile(405), kept()[4].file.toString())

        val again = showHypnosis()
        // A second opening plays the first kept video again.
        assertEquals(videoFile(401), playingVideo(again))
    }

    @Test
    fun swipesMoveThroughTheKeptVideosAndStopAtTheEnds() {
        rule.login()
        val view = showAndDownload()
        // A down swipe at the first video stays on 401, and an up swipe moves to 402. Six more up
        // swipes stop at 406, and a down swipe with a small dx still counts as vertical and goes
        // back to 405.
        swipe(view, 0f, 200f)
        assertEquals(videoFile(401), playingVideo(view))
        swipe(view, 0f, -200f)
        assertEquals(videoFile(402), playingVideo(view))
        repeat(6) { swipe(view, 0f, -200f) }
        assertEquals(videoFile(406), playingVideo(view))
        swipe(view, 10f, 200f)
        assertEquals(videoFile(405), playingVideo(view))
    }

    @Test
    fun leftRightSwipesPlayAnotherTrackOrMoveASingleTrackCategoryToItsNeighbour() {
        rule.login()
        val view = showHypnosis()
        waitFor { voices(view).itemCount == 3 }
        val list = view.findViewById<RecyclerView>(R.id.recycler_hypnosis)
        waitFor { list.childCount == 3 }
        waitFor { tracks() == 2 }
        // Each horizontal swipe, alternating right and left, must change the playing track while
        // the chosen category has two tracks.
        for (dx in listOf(200f, -200f, 200f, -200f)) {
            val before = state("currentMp3Play")
            swipe(view, dx, 0f)
            assertNotEquals(before, state("currentMp3Play"))
        }
        // Choosing the second category leaves one track, so the right swipe moves the selection on
        // to the third category.
        list.getChildAt(1).performClick()
        waitFor { tracks() == 1 }
        swipe(view, 200f, 0f)
        assertEquals(2, voices(view).currentItemPosition())
        assertTrue(voices(view).lists[2].isSelect)
        assertFalse(voices(view).lists[1].isSelect)
    }

    @Test
    fun theGuideHidesForGoodAndPauseIsIgnoredWhileItShows() {
        val view = showAndDownload()
        val video = view.findViewById<VideoView>(R.id.video)
        // The shadow VideoView plays only once onPrepared is called, so the test calls it by hand.
        shadowOf(video).onPreparedListener.onPrepared(MediaPlayer())
        assertTrue(video.isPlaying)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.cons_tips).visibility)
        // While the guide shows, the pause event is ignored and the video keeps playing.
        LiveDataBus.send(EVENT_HYPNOSIS, "pause")
        assertTrue(video.isPlaying)

        val play = view.findViewById<ImageView>(R.id.img_play)
        play.performClick()
        assertFalse(video.isPlaying)
        assertEquals(R.mipmap.ic_play_hypnosis, shadowOf(play.drawable).createdFromResId)
        play.performClick()
        shadowOf(video).onPreparedListener.onPrepared(MediaPlayer())
        assertTrue(video.isPlaying)
        assertEquals(R.mipmap.ic_play_pause, shadowOf(play.drawable).createdFromResId)
        // Closing the guide hides it and stores the flag in MMKV, so the last opening keeps it
        // hidden.
        view.findViewById<View>(R.id.linear_up).performClick()
        assertEquals(View.GONE, view.findViewById<View>(R.id.cons_tips).visibility)
        assertTrue(mmkv.decodeBool("isHideGuideToHypnosis"))
        // Leaving for the third tab stops the video and mutes the audio player.
        main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        waitFor { !video.isPlaying }
        assertTrue(GSYVideoManager.instance().isNeedMute)

        assertEquals(View.GONE, showHypnosis().findViewById<View>(R.id.cons_tips).visibility)
    }

    @Test
    fun muteCollectAndACollectedItemPlayThatVideo() {
        rule.login()
        val view = showAndDownload()
        view.findViewById<View>(R.id.btn_silence).performClick()
        assertTrue(GSYVideoManager.instance().isNeedMute)
        view.findViewById<View>(R.id.btn_silence).performClick()
        assertFalse(GSYVideoManager.instance().isNeedMute)
        // Back from another screen, the released audio plays again.
        screen.pause().stop().start().resume()
        waitFor { view.findViewById<AudioSampleVideo>(R.id.audioVideo).currentState == GSYVideoView.CURRENT_STATE_PLAYING }

        view.findViewById<View>(R.id.img_collect).performClick()
        // Collecting the playing video stores banner 401 with type 2.
        waitFor { rule.backend.collections.any { it.bannerId == 401 && it.type == 2 } }

        // A collected item sent on the bus switches playback to its video, here 403.
        LiveDataBus.send(EVENT_HYPNOSIS, Collection.DateList(403, Collection.BannerInfo("00:30", 403, "", "雨林", ""), 1, 2))
        assertEquals(videoFile(403), playingVideo(view))
    }

    @Test
    fun beforeTheVideoListArrivesCollectWaitsAndSwipesPlayTheKeptVideos() {
        rule.login()
        // Holding the banner route keeps the video list away while collect is tapped. Clearing the
        // hold then lets the five downloads complete.
        rule.backend.held += "whole/banner"
        showHypnosis().findViewById<View>(R.id.img_collect).performClick()
        waitFor { true }
        rule.backend.held.clear()
        waitFor { kept().size == 5 }

        // With the list held again on the second opening, the kept files alone let it play 401 and
        // swipe to 402.
        rule.backend.held += "whole/banner"
        val view = showHypnosis()
        assertEquals(videoFile(401), playingVideo(view))
        swipe(view, 0f, -200f)
        assertEquals(videoFile(402), playingVideo(view))
        rule.backend.held.clear()
    }

    @Test
    fun aCollectReplyThatIsNotJsonPutsTheIconBack() {
        rule.login()
        val collect = showAndDownload().findViewById<ImageView>(R.id.img_collect)
        val before = shadowOf(collect.drawable).createdFromResId
        // A non-JSON reply to the collect request puts the icon back to the drawable it had
        // before.
        rule.backend.replies["user/setCollection"] = "Bad Gateway"
        collect.performClick()
        settle(rule, "user/setCollection")
        assertEquals(before, shadowOf(collect.drawable).createdFromResId)
    }

    @Test
    fun failedListsSayTheRequestFailed() {
        // With the backend stopped, the list requests fail with a toast and the latest dialog is
        // no longer showing.
        rule.backend.stop()
        showHypnosis()
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("数据请求失败，") == true }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun loggedOutSwipesStartTheLogin() {
        val view = showAndDownload()
        // Logged out, an up swipe opens login and playback stays on 401.
        swipe(view, 0f, -200f)
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(LoginVerifyCodeActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertEquals(videoFile(401), playingVideo(view))
    }
}
