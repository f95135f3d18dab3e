// Stand-in for the Weibo SDK (sign-in and sharing, whose served build loads native code): the
// message objects a share carries.
package com.sina.weibo.sdk.api

import android.graphics.Bitmap

class TextObject {
    var text: String? = null
}

class ImageObject {
    var imageData: Bitmap? = null
        private set

    fun setImageData(bitmap: Bitmap) {
        imageData = bitmap
    }
}

class WebpageObject {
    var identify: String? = null
    var title: String? = null
    var description: String? = null
    var thumbData: ByteArray? = null
    var actionUrl: String? = null
    var defaultText: String? = null
}

class WeiboMultiMessage {
    var textObject: TextObject? = null
    var imageObject: ImageObject? = null
    var mediaObject: WebpageObject? = null
}
