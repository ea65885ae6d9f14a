/*
 * Calls the User.setBlack action on the IO dispatcher with the busy flag raised, then blocks the
 * author locally and runs the callback whatever the outcome.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun blockAuthor(
    authorUid: String,
    busy: MutableState<Boolean>,
    onBlocked: () -> Unit
) {
    busy.value = true
    val result = withContext(Dispatchers.IO) {
        runCatching {
            Api.get(
                "User.setBlack",
                mapOf("touid" to authorUid)
            )
        }
    }
    result.onSuccess {
        AppState.show("已拉黑，其内容将不再显示")
    }
    // Failure gets its own shorter message rather than an error, since blocking goes on.
    if (result.exceptionOrNull() != null) {
        AppState.show("已拉黑")
    }
    // The author is blocked locally even when the server call fails.
    Blocklist.add(authorUid)
    busy.value = false
    onBlocked()
}
