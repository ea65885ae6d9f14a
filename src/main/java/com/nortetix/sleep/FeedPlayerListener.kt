/*
 * Writes ExoPlayer callbacks into Compose state owned by the caller, so readers of that state
 * recompose. The player reference is used only to read the repeat mode when playback ends. Here
 * ready and failed are only ever set to true.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

/**
 * 竖屏播放器监听：首帧 → [ready]；尺寸变化 → [videoRatio]；出错 → [failed]；播完且未循环 → [onEnded]。
 */
internal class FeedPlayerListener(
    private val ready: MutableState<Boolean>,
    private val videoRatio: MutableFloatState,
    private val failed: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val onEnded: () -> Unit
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        ready.value = true
    }

    override fun onVideoSizeChanged(size: VideoSize) {
        val w = size.width
        val h = size.height
        // Scales by the pixel aspect ratio, so 1080x1920 with square pixels gives 0.5625; a zero
        // width or height leaves the ratio unchanged and avoids dividing by zero.
        if (w > 0 && h > 0) videoRatio.floatValue = w * size.pixelWidthHeightRatio / h
    }

    override fun onPlayerError(error: PlaybackException) {
        failed.value = true
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED && player.repeatMode == Player.REPEAT_MODE_OFF) onEnded()
    }
}
