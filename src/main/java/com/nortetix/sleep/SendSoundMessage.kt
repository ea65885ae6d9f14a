/*
 * Sends a recorded sound and its duration in seconds to peerId, then passes the resulting line to
 * append with a failure text.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// 发送语音消息，结果交给 append 追加到消息列表。
suspend fun sendSoundMessage(peerId: String, path: String, seconds: Int, scope: CoroutineScope, messages: MutableState<List<ImLine>>) {
    val line = Im.sendSound(peerId, path, seconds)
    append(scope, messages, line, "语音发送失败")
}
