/*
 * Refreshes a clip's collect flag from the server and stores an updated copy; a null fetch leaves
 * the state untouched.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateSingleVideoCollect(clip: SleepClip, state: MutableState<SleepClip?>) {
    val info = withContext(Dispatchers.IO) { fetchCollectInfo(clip) } ?: return
    // A blank iscollect keeps the clip's old value.
    setSingleVideoClip(state, clip.copy(iscollect = info.str("iscollect").ifBlank { clip.iscollect }))
}
