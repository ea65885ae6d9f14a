/*
 * Bundles the reply state and focus requester into a function object that passes each comment to
 * beginReply.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class BeginReplyReference(
    private val replying: MutableState<PostComment?>,
    private val focus: FocusRequester,
) : (PostComment) -> Unit {
    override fun invoke(comment: PostComment) {
        beginReply(replying, focus, comment)
    }
}
