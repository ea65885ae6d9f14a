/*
 * A function object that passes a liked comment, along with the coroutine scope and comment list
 * state, to likeComment.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LikeCommentReference(
    private val scope: CoroutineScope,
    private val comments: MutableState<List<PostComment>?>,
) : (PostComment) -> Unit {
    override fun invoke(comment: PostComment) {
        likeComment(scope, comments, comment)
    }
}
