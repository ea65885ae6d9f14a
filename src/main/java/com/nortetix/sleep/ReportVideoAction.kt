/*
 * Reports a clip off the main thread, then shows a success notice or the error's message.
 */
package com.nortetix.sleep

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reportVideoAction(clip: SleepClip, reason: String) {
    val result = withContext(Dispatchers.IO) { reportVideoResult(clip, reason) }
    result.onSuccess { AppState.show("已提交举报") }.onFailure { AppState.show(it.message ?: "举报失败") }
}
