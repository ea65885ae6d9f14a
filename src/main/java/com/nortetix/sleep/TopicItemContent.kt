package com.nortetix.sleep

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Renders one post row of a topic's LazyColumn. */
internal class TopicItemContent(
    private val items: List<Post>,
    private val scope: CoroutineScope,
    private val onPost: (String) -> Unit,
    private val onUser: (String) -> Unit,
    private val onLogin: () -> Unit,
    private val posts: MutableState<List<Post>>,
    private val viewer: MutableState<Pair<Post, Int>?>,
    private val video: MutableState<Post?>,
    private val share: MutableState<Post?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Indexes the list given at construction, not posts.value; index must be below items.size.
        val item = items[index]
        // onClick stores the post in PostCache under its id before calling onPost; a null from
        // liked leaves posts unchanged.
        DynamicRow(
            item,
            onLike = { scope.launch { CommunityApi.liked(posts.value, item)?.let { posts.value = it } } },
            onClick = { PostCache.map[item.id] = item; onPost(item.id) },
            onImage = { i -> viewer.value = item to i },
            onUser = { onUser(item.authorId) },
            onTag = null,
            onLogin = onLogin,
            onVideo = { video.value = item },
            onShare = { share.value = item },
        )
    }
}
