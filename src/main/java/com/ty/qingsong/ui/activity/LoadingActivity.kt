/*
 * Checks the phone number and password, then sends a password login through
 * OneKeyLoginHelper.login, which stores the token. The screen closes only when that login
 * succeeds. The forget link opens PswActivity in its forget mode.
 */
package com.ty.qingsong.ui.activity

import android.content.Intent
import android.view.View
import com.ty.qingsong.R
import com.ty.qingsong.base.BaseActivity
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.sign
import com.ty.qingsong.third.alionekey.OneKeyLoginHelper
import com.ty.qingsong.util.checkPhoneNum
import com.ty.qingsong.util.encrypt.md5
import com.ty.qingsong.util.showToast
import kotlinx.android.synthetic.main.activity_loading.*

/** Login with a phone number and a password. */
class LoadingActivity : BaseActivity(), View.OnClickListener {

    override fun getLayoutResId() = R.layout.activity_loading

    override fun initView() {
        tv_title.text = "密码登录"
        linear_back.setOnClickListener(this)
        tv_forget.setOnClickListener(this)
        btn_login.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.linear_back -> finish()
            R.id.tv_forget -> startActivity(Intent(this, PswActivity::class.java).putExtra("come", "forget"))
            R.id.btn_login -> {
                // The checks run in order and stop at the first failure, so an invalid number is
                // reported before an empty password.
                if (!checkPhoneNum(edit_phone_number.text.toString())) {
                    showToast("请输入正确手机号")
                    return
                }
                if (edit_psw.text.isEmpty()) {
                    showToast("请输入密码")
                    return
                }
                val map = httpBodyMap()
                map["mobile"] = edit_phone_number.text.toString()
                // Only the MD5 hex of the password is sent. sign is computed last so that it
                // covers both mobile and password.
                map["password"] = edit_psw.text.toString().md5()
                map["sign"] = sign(map)
                OneKeyLoginHelper.login(map, "https://api.example/api/v1/auth/passwordLogin") { finish() }
            }
        }
    }
}
