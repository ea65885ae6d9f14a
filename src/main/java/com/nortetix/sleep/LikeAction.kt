/*
 * Toggles a post's like state from two places, and LikeAction wraps the list variant as a
 * no-argument callback. Both variants ask CommunityApi.liked for the updated post and do nothing
 * when it returns null or an empty list.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 点赞操作 */
class LikeAction(private val post: Post, private val scope: CoroutineScope, private val posts: SnapshotStateMap<Feed, List<Post>>) : () -> Unit {
    override fun invoke() = like(scope, posts, post)
}

/** 列表里点赞/取消：结果写回所有含这条动态的栏。未登录、失败时只提示。 */
internal fun like(scope: CoroutineScope, posts: SnapshotStateMap<Feed, List<Post>>, post: Post) {
    scope.launch {
        val fresh = CommunityApi.liked(listOf(post), post)?.firstOrNull() ?: return@launch
        // The keys are copied first because the map is written during the loop, and every feed's
        // copy of the post gets the new like flag and count.
        posts.keys.toList().forEach { f ->
            posts[f] = posts[f].orEmpty().map { if (it.id == fresh.id) it.copy(islike = fresh.islike, likes = fresh.likes) else it }
        }
    }
}

/** 详情页点赞/取消。 */
internal fun like(scope: CoroutineScope, postState: MutableState<Post?>, id: String) {
    val post = postState.value?.takeIf { it.id == id } ?: return
    scope.launch { CommunityApi.liked(listOf(post), post)?.firstOrNull()?.let { postState.value = it } }
}
