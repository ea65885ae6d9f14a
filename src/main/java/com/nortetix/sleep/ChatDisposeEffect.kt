/*
 * On dispose, releases the player held in slot 0 and calls cancel on the recorder.
 */
package com.nortetix.sleep

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

internal class ChatDisposeEffect(
    private val players: Array<MediaPlayer?>,
    private val recorder: VoiceRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        players[0]?.release()
        recorder.cancel()
    }
}
