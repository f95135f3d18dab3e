// Stand-in for GSYVideoPlayer: collects the options and applies those the stand-in player uses
// (url, looping, landscape lock, callback); caching, touch widgets, audio-focus release and sound
// touch belong to the real player's UI and decoder and are taken without effect.
package com.shuyu.gsyvideoplayer.builder

import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView

class GSYVideoOptionBuilder {
    private var url: String? = null
    private var looping = false
    private var lockLand = false
    private var cacheWithPlay = false
    private var releaseWhenLossAudio = true
    private var callBack: GSYSampleCallBack? = null

    fun setUrl(url: String) = apply { this.url = url }
    fun setLooping(looping: Boolean) = apply { this.looping = looping }
    fun setLockLand(lockLand: Boolean) = apply { this.lockLand = lockLand }
    fun setCacheWithPlay(cache: Boolean) = apply { cacheWithPlay = cache }
    fun setIsTouchWiget(touch: Boolean) = this
    fun setIsTouchWigetFull(touch: Boolean) = this
    fun setReleaseWhenLossAudio(release: Boolean) = apply { releaseWhenLossAudio = release }
    fun setSoundTouch(soundTouch: Boolean) = this
    fun setVideoAllCallBack(callBack: GSYSampleCallBack) = apply { this.callBack = callBack }

    fun build(player: GSYVideoView) {
        player.isLooping = looping
        player.isLockLand = lockLand
        player.setReleaseWhenLossAudio(releaseWhenLossAudio)
        callBack?.let { player.setVideoAllCallBack(it) }
        url?.let { player.setUp(it, cacheWithPlay, "") }
    }
}
