/*
 * Tests the playing screen reached from a detail page: player state, controls, seek bar,
 * background pictures, timer lifetime across stop and start, the share popup, a bad collect reply
 * and the audio URL builder. openPlayer logs in, opens the detail screen for
 * detailIntentFromHome(3, 0), clicks play, and builds PlayingActivity from the intent the detail
 * screen started. It returns the controller so tests can drive the lifecycle. The private fields
 * list, indexBg, currentPlayPosition and mTimer are read by reflection, so renaming them breaks
 * these tests.
 */
package com.ty.qingsong

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView
import com.ty.qingsong.http.mp3Url
import com.ty.qingsong.ui.activity.DetailActivity
import com.ty.qingsong.ui.activity.PlayingActivity
import com.ty.qingsong.util.video.AudioSampleVideo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Timer
import kotlin.concurrent.timerTask

/** Playing an item's audio, and its share popup. */
@RunWith(RobolectricTestRunner::class)
class PlayingTest {
    @get:Rule
    val rule = BackendRule()

    private fun openPlayer(): org.robolectric.android.controller.ActivityController<PlayingActivity> {
        rule.login()
        val detail = Robolectric.buildActivity(DetailActivity::class.java, detailIntentFromHome(3, 0)).setup().get()
        // The detail screen counts as loaded once its no-data layout is gone.
        waitFor { detail.findViewById<View>(R.id.layout_no_data).visibility == View.GONE }
        detail.findViewById<View>(R.id.btn_play).performClick()
        return Robolectric.buildActivity(PlayingActivity::class.java, shadowOf(detail).nextStartedActivity).setup()
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so icon checks compare
     * mipmap ids.
     */
    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    /**
     * Sends a down at (x, y) and an up 100 ms later at (toX, toY). With the defaults this is a
     * tap; with other end points it is a swipe.
     */
    private fun tap(view: View, x: Float, y: Float, toX: Float = x, toY: Float = y) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0))
    }

    @Test
    fun playsTheAudioWithItsControlsAndPictures() {
        val controller = openPlayer()
        val playing = controller.get()
        val player = playing.findViewById<AudioSampleVideo>(R.id.gsy_video_player)
        val end = playing.findViewById<TextView>(R.id.tv_end)
        // An end label of "03:00" means a duration of 180 000 ms; the drag test later seeks to 108
        // 000.
        waitFor { end.text.toString() == "03:00" }
        assertEquals("呼吸练习", playing.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(GSYVideoView.CURRENT_STATE_PLAYING, player.currentState)

        val play = playing.findViewById<ImageView>(R.id.img_play)
        play.performClick()
        assertEquals(GSYVideoView.CURRENT_STATE_PAUSE, player.currentState)
        assertEquals(R.mipmap.ic_play_hypnosis, icon(play))
        play.performClick()
        assertEquals(GSYVideoView.CURRENT_STATE_PLAYING, player.currentState)
        assertEquals(R.mipmap.ic_play_pause, icon(play))

        // Progress is in milliseconds: 65 000 ms is 1 minute 5 seconds, so the start label reads
        // 01:05.
        playing.findViewById<SeekBar>(R.id.seek_bar).progress = 65_000
        assertEquals("01:05", playing.findViewById<TextView>(R.id.tv_start).text.toString())

        val bar = playing.findViewById<View>(R.id.linear_bar)
        // After 3 s of idle time the control bar hides; a tap on the background shows it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, bar.visibility)
        val background = playing.findViewById<View>(R.id.img_bg)
        tap(background, 100f, 300f)
        assertEquals(View.VISIBLE, bar.visibility)

        // Waits for the three background pictures. A swipe from y 600 up to y 200 must then change
        // indexBg.
        waitFor { (field(playing, "list") as List<*>).size == 3 }
        val before = field(playing, "indexBg")
        tap(background, 100f, 600f, 110f, 200f)
        assertNotEquals(before, field(playing, "indexBg"))
        controller.pause().destroy()
    }

    /**
     * Reads a private field by name through reflection; it throws NoSuchFieldException if the
     * field is renamed or removed.
     */
    private fun field(playing: PlayingActivity, name: String) =
        PlayingActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(playing)

    /**
     * After 20 s of play, stopping resets the player to its normal state. Restarting resumes at 20
     * 000 ms or later with the pause icon. The first Timer must be cancelled: Timer.schedule
     * throws IllegalStateException on a cancelled timer.
     */
    @Test
    fun backOnTheScreenTheAudioGoesOnWhereItWasWithOneTimer() {
        val controller = openPlayer()
        val playing = controller.get()
        val player = playing.findViewById<AudioSampleVideo>(R.id.gsy_video_player)
        waitFor { player.currentState == GSYVideoView.CURRENT_STATE_PLAYING }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        waitFor { field(playing, "currentPlayPosition") as Int >= 20_000 }
        val first = field(playing, "mTimer") as Timer
        controller.pause().stop()
        assertEquals(GSYVideoView.CURRENT_STATE_NORMAL, player.currentState)

        controller.start().resume()
        waitFor { player.currentState == GSYVideoView.CURRENT_STATE_PLAYING }
        assertTrue(player.currentPositionWhenPlaying >= 20_000)
        assertEquals(R.mipmap.ic_play_pause, icon(playing.findViewById(R.id.img_play)))
        assertThrows(IllegalStateException::class.java) { first.schedule(timerTask {}, 0) }
        controller.pause().destroy()
    }

    @Test
    fun aDraggedSeekBarPlaysFromWhereTheFingerLetGo() {
        val controller = openPlayer()
        val playing = controller.get()
        val player = playing.findViewById<AudioSampleVideo>(R.id.gsy_video_player)
        waitFor { player.currentState == GSYVideoView.CURRENT_STATE_PLAYING }
        val bar = playing.findViewById<SeekBar>(R.id.seek_bar)
        // Drives the bar's own listener: start tracking, move to 108 000, stop tracking. The
        // player must then be at or past that position.
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = 108_000
        Thread.sleep(50)
        listener.onStopTrackingTouch(bar)
        waitFor { player.currentPositionWhenPlaying >= 108_000 }
        controller.pause().destroy()
    }

    @Test
    fun shareTellsWithoutWechatAndSendsTheTitleAndLinkToTheShareSheet() {
        val controller = openPlayer()
        val playing = controller.get()
        // The share popup needs MyApp.share to be set first.
        waitFor { MyApp.share != null }
        playing.findViewById<View>(R.id.img_share).performClick()
        val popup = ShadowDialog.getLatestDialog()
        assertEquals(listOf("微信", "朋友圈", "QQ", "更多", "取消"), texts(popup.window!!.decorView))
        // Without WeChat installed, the WeChat option closes the popup and shows a toast.
        popup.findViewById<View>(R.id.tv_share_wechat).performClick()
        assertEquals(false, popup.isShowing)
        assertEquals("您还没有安装微信客户端", ShadowToast.getTextOfLatestToast())

        playing.findViewById<View>(R.id.img_share).performClick()
        // "More" starts a chooser. The text of its wrapped intent must be the title, a space, and
        // baseUrl plus /h5/share.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_share_more).performClick()
        val sheet = shadowOf(playing).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, sheet.action)
        val text = sheet.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertEquals("呼吸练习 ${rule.backend.baseUrl}/h5/share", text)
        controller.pause().destroy()
    }

    @Test
    fun aCollectReplyThatIsNotJsonLeavesThePlayerAsItWas() {
        val playing = openPlayer().get()
        // Sends a reply that cannot be parsed as JSON for user/setCollection; once that call is
        // settled the screen must still be open.
        rule.backend.replies["user/setCollection"] = "Bad Gateway"
        playing.findViewById<View>(R.id.img_collect).performClick()
        settle(rule, "user/setCollection")
        assertFalse(playing.isFinishing)
    }

    @Test
    fun theAudioUrlTheAppBuildsIsServed() {
        // Builds the URL for id 106 under the backend's audio path and expects HTTP 200 from it.
        val url = mp3Url(rule.backend.baseUrl + "/media/audio", 106)
        assertEquals(200, (URL(url).openConnection() as HttpURLConnection).responseCode)
    }
}
