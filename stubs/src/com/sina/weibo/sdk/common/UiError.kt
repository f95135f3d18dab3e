// Stand-in for the Weibo SDK: an error reported to the app.
package com.sina.weibo.sdk.common

class UiError(val errorCode: Int, val errorMessage: String, val errorDetail: String)
