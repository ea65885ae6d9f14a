/*
 * Sends a comment on the IO dispatcher, then reports the outcome through AppState.show, falling
 * back to fixed text when the exception has no message.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitVideoComment(
    id: String,
    text: String,
    loading: MutableState<Boolean>,
    total: MutableIntState,
    comments: MutableState<List<PostComment>>
) {
    withContext(Dispatchers.IO) { sendVideoComment(id, text) }
        .onSuccess {
            AppState.show("评论成功")
            // Reloads through the same loading, total and comments states the caller passed in.
            videoCommentsLoad(loading, id, total, comments)
        }
        .onFailure { AppState.show(it.message ?: "评论失败") }
}
