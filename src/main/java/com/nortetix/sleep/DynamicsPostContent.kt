package com.nortetix.sleep

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DynamicsPostContent(
    private val post: Post,
    private val onPost: (String) -> Unit,
    private val shareDelegate: MutableState<Post?>
) {
    @Composable
    fun Content() {
        // Commenting is turned off for this row, and share requests go to whoever observes
        // shareDelegate.
        DynamicRow(
            post,
            DynamicsPostNoopAction,
            DynamicsPostLikeAction(onPost, post),
            comment = false,
            onReport = DynamicsPostReportAction(onPost, post),
            onShare = DynamicsPostShareAction(post, shareDelegate)
        )
    }
}
