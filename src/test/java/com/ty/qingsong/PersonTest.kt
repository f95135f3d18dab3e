/*
 * Drives the person-centre screen and the password screen under Robolectric against the rule's
 * backend, and asserts what that backend records after UI actions: calls made, user fields,
 * uploads and SMS codes. Each test logs in through the rule, opens a screen with openPerson or
 * openPsw, then clicks views and answers dialogs and started-for-result activities by hand. The
 * helpers keep no state of their own. Everything goes through rule.backend, the latest shown
 * dialog and the latest toast, so the steps must run in order and each wait must come before the
 * assertion that needs it.
 */
package com.ty.qingsong

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.loper7.date_time_picker.dialog.CardDatePickerDialog
import com.ty.qingsong.livedatabus.LiveDataBus
import com.ty.qingsong.livedatabus.event.EVENT_MINEFRAGMENT
import com.ty.qingsong.ui.activity.PersonCenterActivity
import com.ty.qingsong.ui.activity.PswActivity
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
import java.time.Duration

/** The person centre and the password screen. */
@RunWith(RobolectricTestRunner::class)
class PersonTest {
    /**
     * Gives each test its own backend; tests read and change its users, calls, replies, tokens,
     * stsTokens, smsCodes and uploads.
     */
    @get:Rule
    val rule = BackendRule()

    /**
     * Returns the screen only after the user's name is shown and the backend has issued at least
     * one STS token, so the avatar tests start with upload settings already fetched.
     */
    private fun openPerson(): PersonCenterActivity {
        val person = Robolectric.buildActivity(PersonCenterActivity::class.java).setup().get()
        waitFor { person.findViewById<TextView>(R.id.tv_name).text.isNotEmpty() && rule.backend.stsTokens.isNotEmpty() }
        // The fixed sleep followed by an always-true wait gives pending work one more pass before
        // the caller clicks anything.
        Thread.sleep(200)
        waitFor { true }
        return person
    }

    /**
     * Clicks row index of the RecyclerView in the most recently shown dialog. It first waits until
     * that row exists, because getChildAt returns null for a row not yet laid out. Example: in the
     * sex dialog, chooseRow(1) picks the second row, which the profile test expects to store sex 1
     * and show 女.
     */
    private fun chooseRow(index: Int) {
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.childCount > index }
        list.getChildAt(index).performClick()
    }

    /**
     * Edits the name, sex and birthday in turn and checks that each reaches the backend user. It
     * then checks that leaving the screen sends "modify" on the bus and finishes the activity.
     */
    @Test
    fun profileChangesAreSavedAndShownAgain() {
        val user = rule.login()
        val received = mutableListOf<Any>()
        val person = openPerson()
        assertEquals("用户8000", person.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("保密", person.findViewById<TextView>(R.id.tv_sex).text.toString())

        person.findViewById<View>(R.id.linear_name).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        // Confirming the name dialog with no text must close it without any user/changeInfo
        // request.
        dialog.findViewById<View>(R.id.btn_sure).performClick()
        assertFalse(dialog.isShowing)
        assertFalse("user/changeInfo" in rule.backend.calls)
        Thread.sleep(600)
        person.findViewById<View>(R.id.linear_name).performClick()
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edit).setText("小轻")
        dialog.findViewById<View>(R.id.btn_sure).performClick()
        // Waits for both the backend nickname and the success toast, so the check passes only once
        // the request has completed.
        waitFor { user.nickname == "小轻" && ShadowToast.getTextOfLatestToast() == "修改成功" }

        Thread.sleep(600)
        person.findViewById<View>(R.id.linear_sex).performClick()
        chooseRow(1)
        waitFor { user.sex == 1 }
        waitFor { person.findViewById<TextView>(R.id.tv_sex).text.toString() == "女" }

        person.findViewById<View>(R.id.linear_birthday).performClick()
        val picker = ShadowDialog.getLatestDialog() as CardDatePickerDialog
        // DatePicker months are zero-based, so updateDate(1995, 5, 18) selects June and the label
        // must read 1995-06-18.
        picker.datePicker.updateDate(1995, 5, 18)
        (picker.window!!.decorView as android.view.ViewGroup).let { findButton(it, "确定") }!!.performClick()
        // The label changes as soon as the dialog is confirmed; the backend value is awaited
        // afterwards.
        assertEquals("1995-06-18", person.findViewById<TextView>(R.id.tv_birthday).text.toString())
        waitFor { user.birthday == "1995-06-18" }

        // The observer is registered before back is pressed, so the event sent on leaving is
        // captured; it is tied to the person activity as owner.
        LiveDataBus.with(EVENT_MINEFRAGMENT).observeForever(person) { received.add(it) }
        person.findViewById<View>(R.id.linear_back).performClick()
        assertEquals(listOf<Any>("modify"), received)
        assertTrue(person.isFinishing)
    }

    /**
     * Depth-first search of the view tree for the first Button whose text equals text; other leaf
     * views yield null, and so does a tree with no match.
     */
    private fun findButton(view: View, text: String): Button? = when (view) {
        is Button -> view.takeIf { it.text == text }
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findButton(view.getChildAt(it), text) }
        else -> null
    }

    /** The user allows the camera and storage when asked: the host's part. */
    private fun allowCameraAndStorage() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /** Picks a picture from the album and answers the crop as the phone would: the upload starts. */
    private fun pickAndCrop(person: PersonCenterActivity) {
        // The avatar click opens a chooser dialog. Row 1 is the album path here; row 0 is the
        // camera path used by the denied-camera test.
        person.findViewById<View>(R.id.img_person).performClick()
        chooseRow(1)
        val pick = shadowOf(person).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Answers the pick request with a content URI as if a picture had been chosen; the screen
        // must then start a crop request.
        shadowOf(person).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/7")))
        val crop = shadowOf(person).nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", crop.intent.action)
        // The crop intent carries its output URI. The test writes the bytes there itself before
        // answering RESULT_OK, so the upload must contain exactly "cropped-jpeg-bytes".
        val output = crop.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        person.contentResolver.openOutputStream(output)!!.use { it.write("cropped-jpeg-bytes".toByteArray()) }
        shadowOf(person).receiveResult(crop.intent, Activity.RESULT_OK, Intent())
    }

    /**
     * Expects exactly one upload, under the avatar head path and holding the cropped bytes. The
     * saved avatar URL must be built from the bucket host, the backend's port and the key without
     * its bucket prefix.
     */
    @Test
    fun anAvatarFromTheAlbumIsCroppedUploadedAndSaved() {
        val user = rule.login()
        allowCameraAndStorage()
        val person = openPerson()
        pickAndCrop(person)
        waitFor(20_000) { user.avatar.isNotEmpty() }
        val stored = rule.backend.uploads.entries.single()
        assertTrue(stored.key.startsWith("/qingsong-avatar/image/head"))
        assertEquals("cropped-jpeg-bytes", String(stored.value))
        assertEquals("https://qingsong-avatar.127.0.0.1:" + rule.backend.baseUrl.substringAfterLast(':') + stored.key.removePrefix("/qingsong-avatar"), user.avatar)
    }

    @Test
    fun aRefusedUploadSavesNoAvatar() {
        val user = rule.login()
        allowCameraAndStorage()
        val person = openPerson()
        // Clears the backend's issued STS tokens after the screen has fetched one. The upload must
        // then fail, with the failure toast, an empty avatar and no stored upload.
        rule.backend.stsTokens.clear()
        pickAndCrop(person)
        waitFor(20_000) { ShadowToast.getTextOfLatestToast() == "头像保存失败" }
        assertEquals("", user.avatar)
        assertTrue(rule.backend.uploads.isEmpty())

        // No upload settings from the server either: the crop is not uploaded.
        rule.backend.replies["auth/ossStsToken"] = """{"code":500,"data":null,"msg":"busy"}"""
        // A second screen fetches its settings again and gets the 500 reply. Waiting for the
        // second ossStsToken call confirms that fetch happened before it is settled.
        val again = Robolectric.buildActivity(PersonCenterActivity::class.java).setup().get()
        waitFor { rule.backend.calls.count { it == "auth/ossStsToken" } == 2 }
        settle(rule, "auth/ossStsToken")
        // Resetting toasts makes the next wait see a new failure toast rather than the one left
        // from the first attempt.
        ShadowToast.reset()
        pickAndCrop(again)
        waitFor { ShadowToast.getTextOfLatestToast() == "头像保存失败" }
        assertTrue(rule.backend.uploads.isEmpty())
    }

    @Test
    fun aDeniedCameraOnlyToasts() {
        rule.login()
        val person = openPerson()
        person.findViewById<View>(R.id.img_person).performClick()
        // Row 0 asks for the camera permission; every requested permission is then answered with
        // -1, which means denied.
        chooseRow(0)
        val request = shadowOf(person).lastRequestedPermission
        person.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { -1 })
        waitFor { ShadowToast.getTextOfLatestToast() == "相机权限被拒绝授予" }
        // The only started activity is the permission request itself. Nothing follows it, so a
        // denial opens no camera.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(person).nextStartedActivity.action)
        assertEquals(null, shadowOf(person).nextStartedActivity)
    }

    @Test
    fun setPasswordNeedsAMobileNumber() {
        // login returns the backend user. Blanking its mobile makes the set-password row toast
        // instead of navigating. Giving the stored user a number and reopening the screen makes
        // the same row start PswActivity.
        rule.login().mobile = ""
        var person = openPerson()
        person.findViewById<View>(R.id.linear_set_psw).performClick()
        assertEquals("请先使用手机号注册账号", ShadowToast.getTextOfLatestToast())

        rule.backend.users[0].mobile = "13800138000"
        person = openPerson()
        person.findViewById<View>(R.id.linear_set_psw).performClick()
        assertEquals(PswActivity::class.java.name, shadowOf(person).nextStartedActivity.component?.className)
    }

    /**
     * With come left null the screen is titled for setting a password; with "forget" it is titled
     * for a forgotten password.
     */
    private fun openPsw(come: String? = null) =
        Robolectric.buildActivity(PswActivity::class.java, Intent().putExtra("come", come)).setup().get()

    /**
     * Fills phone, code, password and confirmation in that order, then presses confirm.
     */
    private fun fill(psw: PswActivity, phone: String, code: String, password: String, again: String) {
        psw.findViewById<EditText>(R.id.edit_phone_number).setText(phone)
        psw.findViewById<EditText>(R.id.edit_code).setText(code)
        psw.findViewById<EditText>(R.id.edit_psw).setText(password)
        psw.findViewById<EditText>(R.id.edit_verify_psw).setText(again)
        psw.findViewById<View>(R.id.btn_sure).performClick()
    }

    @Test
    fun theFormIsCheckedBeforeAnyRequest() {
        val psw = openPsw()
        assertEquals("设置登录密码", psw.findViewById<TextView>(R.id.tv_title).text.toString())
        // In each case exactly one rule is broken, and the expected toast names it. For example,
        // 12912345678 fails because numbers must start with 13 to 19.
        val cases = listOf(
            listOf("", "1", "a", "a") to "请输入手机号",
            listOf("12912345678", "1", "a", "a") to "请输入正确手机号",
            listOf("13912345678", "1", "", "a") to "请输入密码",
            listOf("13912345678", "", "a", "a") to "请输入验证码",
            listOf("13912345678", "1", "a", "b") to "两次密码不一致"
        )
        for ((fields, message) in cases) {
            fill(psw, fields[0], fields[1], fields[2], fields[3])
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        // No case may reach any password endpoint.
        assertFalse(rule.backend.calls.any { it.contains("Password") })
    }

    @Test
    fun aNewPasswordIsSetWithTheSmsCode() {
        rule.login("13912345678")
        val psw = openPsw()
        psw.findViewById<EditText>(R.id.edit_phone_number).setText("13912345678")
        val send = psw.findViewById<TextView>(R.id.tv_verification_code)
        send.performClick()
        // Right after sending, the button shows a 60 s countdown and ignores clicks. After the
        // main looper idles for 60 s it reads 重新发送 and is clickable again.
        assertEquals("重新发送（60s）", send.text.toString())
        assertFalse(send.isClickable)
        waitFor { ShadowToast.getTextOfLatestToast() == "发送成功" }
        // The code is read from what the backend recorded for this number.
        fill(psw, "13912345678", rule.backend.smsCodes["13912345678"]!!, "newpass", "newpass")
        waitFor { psw.isFinishing }
        // The stored password must equal the md5 of the typed one.
        assertEquals("newpass".md5(), rule.backend.users[0].password)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("重新发送", send.text.toString())
        assertTrue(send.isClickable)
    }

    @Test
    fun aForgottenPasswordIsResetWithoutLogin() {
        rule.login("13912345678")
        // Clearing the login flag, shared preferences and token makes the reset run as a
        // logged-out user.
        MyApp.isLogin = false
        com.blankj.utilcode.util.SPStaticUtils.clear()
        MyApp.loginToken = ""
        val psw = openPsw("forget")
        assertEquals("忘记密码", psw.findViewById<TextView>(R.id.tv_title).text.toString())
        psw.findViewById<EditText>(R.id.edit_phone_number).setText("13912345678")
        psw.findViewById<View>(R.id.tv_verification_code).performClick()
        waitFor { rule.backend.smsCodes.containsKey("13912345678") }
        // Picks a code that must differ from the one sent: 000000, or 111111 if 000000 happens to
        // be the real code.
        fill(psw, "13912345678", "000000".takeIf { it != rule.backend.smsCodes["13912345678"] } ?: "111111", "again1", "again1")
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        fill(psw, "13912345678", rule.backend.smsCodes["13912345678"]!!, "again1", "again1")
        waitFor { psw.isFinishing }
        assertEquals("again1".md5(), rule.backend.users[0].password)
        // The logged-out reset must go through auth/forgetPassword.
        assertTrue("auth/forgetPassword" in rule.backend.calls)
    }
}
