package com.nortetix.sleep

internal class OpenPostAction(
    private val onPost: (String) -> Unit,
    private val post: Post
) : () -> Unit {
    /**
     * Passes only the post id; behaves the same as ViewPostAction.
     */
    override fun invoke() { onPost(post.id) }
}
