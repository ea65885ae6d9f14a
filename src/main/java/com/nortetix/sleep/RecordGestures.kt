/*
 * Turns each press on the element into a push-to-talk cycle: a press starts recording, and a
 * release or cancel stops it and sends. A logged-out user gets the login callback instead. The
 * recorder, file, start-time and recording state live in caller-owned holders, so the start and
 * stop calls share them.
 */
package com.nortetix.sleep

import android.content.Context
import android.media.MediaRecorder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import java.io.File

/** 按住录音，松手发送（若登录态无效，弹登录页） */
suspend fun PointerInputScope.recordGestures(
    onLogin: () -> Unit,
    context: Context,
    micPerm: ManagedActivityResultLauncher<String, Boolean>,
    recorders: Array<MediaRecorder?>,
    recordFiles: Array<File?>,
    recordStart: LongArray,
    recording: MutableState<Boolean>,
    scope: CoroutineScope,
    channelId: String,
    awake: MutableState<String>,
    messages: MutableState<List<RadioChatMessage>>
) {
    awaitEachGesture {
        awaitFirstDown()
        // return@awaitEachGesture ends only this gesture, and the loop then waits for the next
        // press.
        if (!AppState.loggedIn) { onLogin();return@awaitEachGesture }
        startRecord(context, micPerm, recorders, recordFiles, recordStart, recording)
        // Suspends until the pointer lifts or the gesture is cancelled; in both cases the
        // recording is stopped and sent.
        waitForUpOrCancellation()
        stopRecordAndSend(recorders, recordFiles, recordStart, scope, recording, channelId, awake,
            messages)
    }
}
