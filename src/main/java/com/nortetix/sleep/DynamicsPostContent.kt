package com.nortetix.sleep

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DynamicsPostContent(
    private val post: Post,
    private val onPost: (String) -> Unit,
    private val shareState: MutableState<Post?>
) {
    @Composable
    fun Content() {
        // Commenting is turned off for this row, and share requests go to whoever observes
        // shareState.
        DynamicRow(
            post,
            NoOpAction,
            PickPostAction(onPost, post),
            comment = false,
            onReport = ViewPostAction(onPost, post),
            onShare = SharePostAction(post, shareState)
        )
    }
}
