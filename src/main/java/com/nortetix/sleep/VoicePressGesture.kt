/*
 * Runs hold-to-talk on a pointer input scope and shares recording and willCancel as MutableState
 * so the UI can reflect each press live. Each gesture needs RECORD_AUDIO, and the recorder must
 * start before the first finger is tracked. Both flags are reset before the recorder is stopped,
 * and any send runs in a launched coroutine so that the next gesture can begin.
 */
package com.nortetix.sleep

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 语音按键手势：按下开始录音；上滑超过 60dp 标记为取消；抬起时按是否越界发送/取消
suspend fun PointerInputScope.voicePressGesture(
    context: Context,
    micPerm: ManagedActivityResultLauncher<String, Boolean>,
    recorder: VoiceRecorder,
    coroutineScope: CoroutineScope,
    recording: MutableState<Boolean>,
    willCancel: MutableState<Boolean>,
    peerId: String,
    messages: MutableState<List<ImLine>>,
) {
    awaitEachGesture { // 每次按下/抬起后重新等待下一次手势
        val down = awaitFirstDown()
        // 权限检测
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The press that fires the request does not record, so the user has to press again
            // after granting.
            micPerm.launch(Manifest.permission.RECORD_AUDIO); return@awaitEachGesture
        }
        if (!recorder.start()) { AppState.show("无法开始录音"); return@awaitEachGesture }
        recording.value = true
        willCancel.value = false
        val startY = down.position.y
        // The value is converted with this scope's density, so for example 60dp becomes 180px at
        // density 3.
        val cancelThresholdPx = 60.dp.toPx()
        // 跟踪主指针至抬起
        var event: PointerEvent? = awaitPointerEvent()
        while (event != null) {
            val change = event.changes.firstOrNull { it.id == down.id }
            if (change != null) {
                val dy = change.position.y - startY
                // This is recomputed on every event, so sliding back down clears the mark, and dy
                // is negative when the finger moves up.
                willCancel.value = dy < -cancelThresholdPx
                if (!change.pressed) break // 松手
            } else break // 指针已不在本次事件中
            event = awaitPointerEvent()
        }
        // The decision is captured here because the reset below would otherwise lose it.
        val cancel = willCancel.value
        recording.value = false
        willCancel.value = false
        val (file, sec) = recorder.stop()
        if (cancel || file == null) {
            AppState.show("已取消")
        } else {
            if (sec < 1) AppState.show("说话时间太短") else {
                if (!chatScreenMuted()) coroutineScope.launch {
                    sendSoundMessage(peerId, file, sec, coroutineScope, messages)
                }
            }
        }
    }
}
