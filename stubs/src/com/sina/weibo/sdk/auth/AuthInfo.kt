// Stand-in for the Weibo SDK: the app's registration and the sign-in answer types.
package com.sina.weibo.sdk.auth

import android.content.Context
import com.sina.weibo.sdk.common.UiError

class AuthInfo(context: Context, val appKey: String, val redirectUrl: String, val scope: String)

class Oauth2AccessToken(val accessToken: String, val uid: String)

interface WbAuthListener {
    fun onComplete(token: Oauth2AccessToken?)
    fun onError(error: UiError?)
    fun onCancel()
}
