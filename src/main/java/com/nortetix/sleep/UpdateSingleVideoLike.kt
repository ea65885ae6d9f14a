/*
 * Refreshes a clip's like flag and count from the server, storing an updated copy; null info
 * returns without touching the state.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateSingleVideoLike(clip: SleepClip, state: MutableState<SleepClip?>) {
    val info = withContext(Dispatchers.IO) { addLikeInfo(clip) } ?: return
    val islike = info.str("islike").ifBlank { clip.islike }
    // A likes value that is not an integer, such as "1.2k", keeps the old count.
    setSingleVideoClip(state, clip.copy(islike = islike, likes = info.str("likes").toIntOrNull() ?: clip.likes))
}
