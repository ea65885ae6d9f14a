/*
 * Disposable effect result that releases the ExoPlayer on dispose, after which the player is
 * unusable.
 */
package com.nortetix.sleep

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class FeedPlayerReleaseDisposable(private val player: ExoPlayer) :
    DisposableEffectResult {
    override fun dispose() = player.release()
}
