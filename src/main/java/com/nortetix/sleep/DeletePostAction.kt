/*
 * When invoked, asks the server to delete the post. On success it removes the post from posts by
 * id, marks it deleted and shows a notice. On failure it shows the error message or a fallback
 * text.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DeletePostAction(
    private val scope: CoroutineScope,
    private val post: Post,
    private val posts: MutableState<List<Post>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The request runs on the IO dispatcher, and runCatching turns any thrown error into a
            // failed Result.
            withContext(Dispatchers.IO) { runCatching { Api.get("Dynamic.del", mapOf("dynamicid" to post.id)) } }
                .onSuccess {
                    posts.value = posts.value.filterNot { x -> x.id == post.id }
                    Deleted.mark(post)
                    AppState.show("已删除")
                }
                .onFailure { AppState.show(it.message ?: "删除失败") }
        }
    }
}
