/*
 * Calls the util helpers and third-party wrappers directly, hosting them on a bare
 * AppCompatActivity. It covers string-to-map parsing, the app version and ringer-mode switching,
 * then the login, VIP and loading dialogs, Weibo text sharing and the background executor. Dialogs
 * are taken from ShadowDialog's latest one. New loading dialogs are told apart from old ones by
 * identity, not by whether they show.
 */
package com.ty.qingsong

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioManager
import androidx.appcompat.app.AppCompatActivity
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.ty.qingsong.third.alionekey.ExecutorManager
import com.ty.qingsong.third.weibo.WeiboHelper
import com.ty.qingsong.ui.activity.LoginVerifyCodeActivity
import com.ty.qingsong.ui.activity.VipActivity
import com.ty.qingsong.util.dismissLoading
import com.ty.qingsong.util.getCurrentVersion
import com.ty.qingsong.util.getStringToMap
import com.ty.qingsong.util.hideLoadingDialog
import com.ty.qingsong.util.showLoadingDialog
import com.ty.qingsong.util.recoverRingerMode
import com.ty.qingsong.util.setRingerMode
import com.ty.qingsong.util.showLoading
import com.ty.qingsong.util.showToLoginDialog
import com.ty.qingsong.util.showToVip
import android.widget.TextView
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The helpers in util/ and the third-party helpers. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @get:Rule
    val rule = BackendRule()

    /**
     * A plain activity is enough to host the dialogs and to record the activities they start.
     */
    private fun activity() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Test
    fun utilitiesReadTheServerMapTheVersionAndTheRingerMode() {
        // A value keeps a leading quote, as in 'qs. In the second case the trailing quote is
        // dropped from the URL value, which keeps its inner colon, and a key with no colon maps to
        // null. An empty string gives null rather than an empty map.
        assertEquals(mapOf("name" to "'qs", "level" to "2"), getStringToMap("name:'qs',level:2"))
        assertEquals(mapOf("url" to "http://a.b/c", "end" to null), getStringToMap("url:http://a.b/c',end"))
        assertNull(getStringToMap(""))
        assertEquals("1.0.0", getCurrentVersion())

        val audio = MyApp.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Starting from vibrate lets the checks tell the three calls apart. setRingerMode goes
        // silent, a plain recoverRingerMode leaves it silent, and recoverRingerMode(true) restores
        // vibrate.
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        setRingerMode()
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        recoverRingerMode()
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        recoverRingerMode(true)
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
    }

    @Test
    fun theLoginVipAndLoadingDialogsLeadOn() {
        val activity = activity()
        showToLoginDialog(activity)
        val tips = ShadowDialog.getLatestDialog()
        assertEquals("您还未登录，是否马上登录？", tips.findViewById<TextView>(R.id.tv_content).text.toString())
        // Confirming the login dialog starts the code login screen.
        tips.findViewById<TextView>(R.id.tv_sure).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LoginVerifyCodeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        showToVip(activity)
        // showToVip starts the VIP screen at once, with no dialog in between.
        assertEquals(VipActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        showLoading(activity)
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        // dismissLoading takes no context; here it closes the dialog opened by showLoading.
        dismissLoading()
        assertFalse(loading.isShowing)

        showLoadingDialog(context = activity)
        // Each showLoadingDialog call yields a different dialog, so the wait compares identity
        // with the earlier one.
        waitFor { ShadowDialog.getLatestDialog() !== loading }
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        hideLoadingDialog()
        assertFalse(progress.isShowing)
        showLoadingDialog(context = activity)
        waitFor { ShadowDialog.getLatestDialog() !== progress }
        val other = activity()
        // A call with another activity gives a dialog whose base context is that activity, not the
        // first one.
        showLoadingDialog(context = other)
        waitFor { (ShadowDialog.getLatestDialog().context as android.content.ContextWrapper).baseContext === other }
    }

    @Test
    fun weiboSharingGoesToTheWeiboClient() {
        val activity = activity()
        val api = WBAPIFactory.createWBAPI(activity)
        WeiboHelper().doWeiboShareText("好好睡一觉", activity, api)
        // With no Weibo client installed, sharing starts no activity.
        assertNull(shadowOf(activity).nextStartedActivity)

        // Registers a package and a launcher activity under the Weibo client's package name, so
        // the package manager reports it installed and launchable.
        val client = PackageInfo().apply {
            packageName = "com.sina.weibo"
            applicationInfo = ApplicationInfo().apply { packageName = "com.sina.weibo" }
        }
        shadowOf(activity.packageManager).installPackage(client)
        shadowOf(activity.packageManager).addActivityIfNotPresent(android.content.ComponentName("com.sina.weibo", "com.sina.weibo.Main"))
        shadowOf(activity.packageManager).addIntentFilterForActivity(
            android.content.ComponentName("com.sina.weibo", "com.sina.weibo.Main"),
            android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        WeiboHelper().doWeiboShareText("好好睡一觉", activity, api)
        // The share intent targets the client package and carries the text as EXTRA_TEXT.
        val share = shadowOf(activity).nextStartedActivity
        assertEquals("com.sina.weibo", share.`package`)
        assertEquals("好好睡一觉", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun executorManagerRunsTasksInTheBackground() {
        val done = CountDownLatch(3)
        val threads = mutableSetOf<String>()
        // Each task records its thread name and counts the latch down. The latch of three, with a
        // five-second limit, waits for all tasks. The name check then shows that even a fresh
        // ExecutorManager per task runs off the test thread.
        repeat(3) { ExecutorManager().run(Runnable { synchronized(threads) { threads.add(Thread.currentThread().name) }; done.countDown() }) }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertFalse(Thread.currentThread().name in threads)
    }
}
