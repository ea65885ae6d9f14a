/*
 * Frees a chat screen's media player and recorder when its Compose effect is disposed.
 */
package com.nortetix.sleep

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class ChannelChatDisposeEffect(
    private val players: Array<MediaPlayer?>,
    private val recorders: Array<MediaRecorder?>,
    private val scope: DisposableEffectScope
) : DisposableEffectResult {
    // Releases the player and recorder, ignoring any failure while doing so.
    override fun dispose() {
        // Slot 0 is read at dispose time, so the last stored instance is released; null slots are
        // skipped.
        players[0]?.let { p -> runCatching { p.release() } }
        recorders[0]?.let { r -> runCatching { r.release() } }
    }
}
