/*
 * Sends a text message on the IO dispatcher and then resets the sending flag. Success clears the
 * input and reloads the messages, and failure shows the error. Chat wraps the server calls for
 * text and voice sends.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

// 发送文字消息
suspend fun sendChatMessage(
    channelId: String, text: String,
    sending: MutableState<Boolean>,
    input: MutableState<String>,
    awake: MutableState<String>,
    messages: MutableState<List<RadioChatMessage>>
) {
    val result = withContext(Dispatchers.IO) { Chat.sendText(channelId, text) }
    // Reset whether the send succeeded or failed.
    sending.value = false
    result.onSuccess {
        input.value = ""
        // 发送成功后立即再拉一次消息
        refreshChat(awake, channelId, messages)
    }.onFailure {
        AppState.show(it.message ?: "发送失败")
    }
}

/** 频道发言：文字与语音都走 Radio.sendChat。 */
object Chat {
    /**
     * Exceptions from Api.get come back inside the Result, so callers branch on onSuccess or
     * onFailure. A text send passes type 0, an empty voice and voice_length 0.
     */
    fun sendText(channelId: String, text: String) = runCatching {
        // 协议：Radio.sendChat
        Api.get("Radio.sendChat", mapOf(
            "channel_id" to channelId, "content" to text,"type" to "0", "voice" to "", "voice_length" to "0"))
    }

    suspend fun sendVoice(channelId: String, file: File, seconds: Int) = sendChatVoice(file, channelId, seconds)
}
