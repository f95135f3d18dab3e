/*
 * Robolectric tests, run with BackendRule, of AboutActivity and AgreementActivity. They check the
 * texts filled in from the server, copying the contact number, opening the privacy page in
 * WebViewActivity, and switching the agreement page between its two tabs.
 */
package com.ty.qingsong

import android.content.ClipboardManager
import android.content.Context
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.TextView
import com.ty.qingsong.ui.activity.AboutActivity
import com.ty.qingsong.ui.activity.AgreementActivity
import com.ty.qingsong.ui.activity.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The about screen and the agreement screen. */
@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @get:Rule
    val rule = BackendRule()

    @Test
    fun aboutShowsTheServersContactCopiesItAndOpensTheAgreement() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val version = about.findViewById<TextView>(R.id.tv_version)
        // The version text is filled in by a request, so the test waits for it before asserting.
        waitFor { version.text.isNotEmpty() }
        assertEquals("助眠1.0.0", version.text.toString())
        assertEquals("轻松入睡，安心每一晚", about.findViewById<TextView>(R.id.tv_explain).text.toString())
        assertEquals("88886666", about.findViewById<TextView>(R.id.tv_phone).text.toString())

        about.findViewById<TextView>(R.id.tv_copy_contact_number).performClick()
        val clipboard = about.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard is expected to get a different number from the one tv_phone shows.
        assertEquals("400-800-1234", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())

        about.findViewById<TextView>(R.id.tv_privacy).performClick()
        // The intent the screen started is replayed into a real WebViewActivity, which must show
        // the title and load the privacy page.
        val intent = shadowOf(about).nextStartedActivity
        assertEquals("隐私保护政策", intent.getStringExtra("title"))
        val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals("隐私保护政策", page.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("https://api.app-host.example/h5/agreement/2", shadowOf(page.findViewById<WebView>(R.id.web_base)).lastLoadedUrl)
    }

    @Test
    fun agreementSwitchesBetweenServiceAndPrivacy() {
        val agreement = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        val web = shadowOf(agreement.findViewById<WebView>(R.id.web_base))
        // The service page loads first. Each radio button click loads its page again, so
        // lastLoadedUrl follows the latest tap.
        assertEquals("https://api.app-host.example/h5/agreement/1", web.lastLoadedUrl)
        agreement.findViewById<RadioButton>(R.id.rb_privacy).performClick()
        assertEquals("https://api.app-host.example/h5/agreement/2", web.lastLoadedUrl)
        agreement.findViewById<RadioButton>(R.id.rb_serve).performClick()
        assertEquals("https://api.app-host.example/h5/agreement/1", web.lastLoadedUrl)
    }
}
