/*
 * Disposable effect result that detaches one listener from an ExoPlayer when the effect leaves
 * composition or restarts.
 */
package com.nortetix.sleep

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class FeedPlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() = player.removeListener(listener)
}
