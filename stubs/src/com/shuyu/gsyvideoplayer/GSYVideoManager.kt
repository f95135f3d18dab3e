// Stand-in for GSYVideoPlayer (not served): the manager of the playing media, here only its mute
// switch, which applies to every player that plays now or later.
package com.shuyu.gsyvideoplayer

import android.media.MediaPlayer

class GSYVideoManager private constructor() {
    var isNeedMute = false
        private set
    private val players = mutableSetOf<MediaPlayer>()

    fun setNeedMute(needMute: Boolean) {
        isNeedMute = needMute
        players.forEach { applyVolume(it) }
    }

    internal fun attach(player: MediaPlayer) {
        players.add(player)
        applyVolume(player)
    }

    internal fun detach(player: MediaPlayer) {
        players.remove(player)
    }

    private fun applyVolume(player: MediaPlayer) {
        val volume = if (isNeedMute) 0f else 1f
        player.setVolume(volume, volume)
    }

    companion object {
        private val manager = GSYVideoManager()

        fun instance() = manager
    }
}
