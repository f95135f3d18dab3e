// Stand-in for GSYVideoPlayer: the standard player view, here the audio-only player the app uses.
package com.shuyu.gsyvideoplayer.video

import android.content.Context
import android.util.AttributeSet
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView

open class StandardGSYVideoPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    GSYVideoView(context, attrs)
