/*
 * Removes a clip from both feed lists, first asking the server to blacklist it if logged in.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun hideSimilarContent(id: String, recState: MutableState<List<SleepClip>>, dramaState: MutableState<List<SleepClip>>) {
    if (AppState.loggedIn) withContext(Dispatchers.IO) { setVideoBlackResult(id) }
    // Runs even if the server call failed, since its Result is discarded.
    recState.value = recState.value.filterNot { it.id == id }
    dramaState.value = dramaState.value.filterNot { it.id == id }
    AppState.show("将减少类似内容")
}
