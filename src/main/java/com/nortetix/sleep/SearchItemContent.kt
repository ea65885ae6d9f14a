/*
 * Renders the search result at a given index as a DynamicRow, turning like, open, image, video and
 * share actions into updates of shared Compose state or the onPost callback. Each handler is
 * remembered against the post, so recomposition of the same post reuses the same lambda instances.
 */
package com.nortetix.sleep

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SearchItemContent(
    private val items: List<Post>,
    private val coroutineScope: CoroutineScope,
    private val onPost: (String) -> Unit,
    private val dynamics: MutableState<List<Post>>,
    private val viewer: MutableState<Pair<Post, Int>>,
    private val video: MutableState<Post?>,
    private val share: MutableState<Post?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val post = items[i]

        // Liking is asynchronous: the current list is read when the coroutine runs, and is
        // replaced only if CommunityApi.liked returns a non-null list.
        val onLike: () -> Unit = remember(coroutineScope, post) {
            {
                coroutineScope.launch {
                    CommunityApi.liked(dynamics.value, post)
                        ?.let { n -> dynamics.value = n }
                }
            }
        }

        val onClick = remember(post, onPost) {
            {
                // The cache entry is written before onPost runs, so it already exists when the
                // callback receives the id.
                PostCache.map[post.id] = post
                onPost(post.id)
            }
        }

        // A tap on the third image passes index 2, so the viewer state becomes (post, 2).
        val onImage = remember(post) { { index: Int ->
            viewer.value = post to index
        } }

        val onPlay = remember(post) { { video.value = post } }

        val onShare = remember(post) { { share.value = post } }

        DynamicRow(
            post = post,
            onLike = onLike,
            onClick = onClick,
            onImage = onImage,
            compact = false,
            onVideo = onPlay,
            onShare = onShare
        )
    }
}
