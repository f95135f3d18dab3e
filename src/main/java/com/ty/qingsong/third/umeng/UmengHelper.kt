/*
 * Initializes the Umeng analytics SDK and reports a profile sign-in. preInit always runs with
 * verbose logging on. The full init runs only when the "umeng" preferences store holds "1" under
 * "uminit". login passes a fixed ID to MobclickAgent.
 */
package com.ty.qingsong.third.umeng

import com.ty.qingsong.MyApp
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

object UmengHelper {

    fun initUmengSDK() {
        val sharedPreferences = SharedPreferencesHelper(MyApp.context, "umeng")

        UMConfigure.setLogEnabled(true)
        UMConfigure.preInit(
            MyApp.context,
            UMENG_APP_KEY,
            "Umeng"
        )
        //仅在已记录同意初始化时才正式初始化
        if (sharedPreferences.getSharedPreference("uminit", "") == "1") {
            UMConfigure.init(
                MyApp.context, UMConfigure.DEVICE_TYPE_PHONE,
                UMENG_APP_KEY
            )
        }
    }

    fun login() {
        MobclickAgent.onProfileSignIn("example_id")
    }

}
