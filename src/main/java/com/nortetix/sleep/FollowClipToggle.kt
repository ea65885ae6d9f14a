/*
 * Single-clip variant that sends the same follow request and updates one held clip; failures are
 * silently ignored.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleClipFollow(v: SleepClip, clipState: MutableState<SleepClip?>) {
    withContext(Dispatchers.IO) { followClipUser(v) }.onSuccess {
        // A null held clip stays null.
        clipState.value = clipState.value?.copy(isfollow = it)
        AppState.show(if (it == "1") "已关注" else "已取消关注")
    }
}
