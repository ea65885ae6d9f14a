/*
 * Renders one post from items as a top-padded DynamicRow and routes its callbacks into shared
 * state: likes replace posts from a coroutine, opening caches the post and passes its id to
 * onPost, and image, video and share taps fill viewer, video and share.
 */
package com.nortetix.sleep

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UserPostItem(
    private val items: List<Post>,
    private val coroutineScope: CoroutineScope,
    private val onPost: (String) -> Unit,
    private val onLogin: () -> Unit,
    private val posts: MutableState<List<Post>>,
    private val viewer: MutableState<Pair<List<String>, Int>?>,
    private val video: MutableState<Post?>,
    private val share: MutableState<Post?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if i is outside items.
        val p = items[i]
        Box(Modifier.padding(top = 8.dp), contentAlignment = Alignment.TopStart) {
            // A null result from liked leaves posts unchanged; the viewer receives the post's
            // thumbs paired with the tapped index.
            DynamicRow(
                p, { coroutineScope.launch { CommunityApi.liked(posts.value, p)?.let { posts.value = it } } },
                { PostCache.map[p.id] = p; onPost(p.id) },
                { idx -> viewer.value = p.thumbs to idx }, onLogin = onLogin, compact = false,
                onVideo = { video.value = p }, onShare = { share.value = p },
            )
        }
    }
}
