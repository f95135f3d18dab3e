package com.ty.qingsong

import android.app.Application
import android.content.Context
import com.blankj.utilcode.util.Utils
import com.tencent.mmkv.MMKV
import com.ty.qingsong.entity.BasicInfo
import com.ty.qingsong.entity.UserInfo
import com.ty.qingsong.third.umeng.UmengHelper
import com.ty.qingsong.third.weichat.initWX

/**
 * The Application: sets up utilcode, the key-value store, Umeng and WeChat, and holds the login
 * state that the screens read.
 */
class MyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        context = applicationContext
        Utils.init(this)
        MMKV.initialize(this)
        UmengHelper.initUmengSDK()
        initWX()
    }

    companion object {
        lateinit var context: Context
        private lateinit var instance: MyApp

        // Set by a successful user/info answer or a login, cleared on logout.
        var isLogin = false
        var loginToken: String = ""
        var userData: UserInfo.Data? = null
        // The share block of whole/baseInfo, set by MainActivity; the share popups send its link.
        var share: BasicInfo.Share? = null

        fun getInstance(): MyApp = instance
    }
}
