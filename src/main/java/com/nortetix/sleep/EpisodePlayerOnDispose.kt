/*
 * Returned from a DisposableEffect, so the player is released when the effect leaves composition
 * or its keys change.
 */
package com.nortetix.sleep

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * 剧集播放器离开组合时释放 [ExoPlayer]。
 */
internal class EpisodePlayerOnDispose(
    private val player: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
