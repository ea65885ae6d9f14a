/*
 * Wraps one chat message, with the shared player array and playing-id state, as a no-argument
 * callback that starts that message's voice playback.
 */
package com.nortetix.sleep

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

/** 点击播放语音 */
class PlayVoiceAction(
    private val message: RadioChatMessage,
    private val players: Array<MediaPlayer?>,
    private val playingId: MutableState<String?>
) : () -> Unit
{
    override fun invoke()
    {
        channelChatScreenPlayVoice(players, playingId, message)
    }
}
