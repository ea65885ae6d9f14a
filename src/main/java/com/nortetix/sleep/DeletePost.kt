/*
 * Deletes a post via Dynamic.del on the IO dispatcher with busy raised; only success marks it
 * deleted locally and runs the callback.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deletePost(
    post: Post,
    busy: MutableState<Boolean>,
    onDeleted: () -> Unit
) {
    busy.value = true
    val result = withContext(Dispatchers.IO) {
        runCatching {
            Api.get(
                "Dynamic.del",
                mapOf("dynamicid" to post.id)
            )
        }
    }
    result.onSuccess {
        Deleted.mark(post)
        AppState.show("已删除")
        onDeleted()
    }
    result.onFailure {
        // Falls back to a fixed text when the exception has no message.
        AppState.show(it.message ?: "删除失败")
    }
    busy.value = false
}
