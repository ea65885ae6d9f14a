/*
 * Renders one comment row in a lazy list. It casts the item at the given index to PostComment and
 * gives CommentRow reply and like callbacks built from the shared state.
 */
package com.nortetix.sleep

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class CommentItemContent(
    private val items: List<Any>,
    private val coroutineScope: CoroutineScope,
    private val replying: MutableState<PostComment?>,
    private val focus: FocusRequester,
    private val comments: MutableState<List<PostComment>?>,
) {
    @Composable
    fun Item(itemScope: LazyItemScope, index: Int) {
        // Throws ClassCastException if this index holds an item that is not a comment, so callers
        // must send only comment indices here.
        val comment = items[index] as PostComment
        val onReply = remember { BeginReplyReference(replying, focus) }
        val onLike = remember(coroutineScope) { LikeCommentReference(coroutineScope, comments) }
        CommentRow(comment = comment, onReply = onReply, onLike = onLike)
    }
}
