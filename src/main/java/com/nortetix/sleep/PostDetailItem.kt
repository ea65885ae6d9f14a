/*
 * Renders the post at the top of a detail list through DynamicRow and turns each tap into a write
 * on the shared state holders. A like goes through like, an image tap stores its index in
 * viewerState, and a video or share tap sets its flag to true.
 */
package com.nortetix.sleep

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class PostDetailItem(
    private val post: Post,
    private val scope: CoroutineScope,
    private val id: String,
    private val onUser: (String) -> Unit,
    private val postState: MutableState<Post?>,
    private val viewerState: MutableState<Int?>,
    private val videoState: MutableState<Boolean>,
    private val shareState: MutableState<Boolean>,
) {
    @Composable
    fun Item(itemScope: LazyItemScope) {
        val onLike = remember(scope, id) { { like(scope, postState, id) } }
        val onViewer = remember { { index: Int -> viewerState.value = index } }
        // Keyed on post, so tapping the author passes the current post's authorId and not one from
        // an earlier post.
        val onUserTap = remember(onUser, post) { { onUser(post.authorId) } }
        val onVideo = remember { { videoState.value = true } }
        val onShare = remember { { shareState.value = true } }

        DynamicRow(
            post = post,
            onLike = onLike,
            onImage = onViewer,
            onUser = onUserTap,
            showLive = false,
            onVideo = onVideo,
            onShare = onShare,
        )
    }
}
