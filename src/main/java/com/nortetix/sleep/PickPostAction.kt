/*
 * Action that, when invoked, passes its post's id to onPost.
 */
package com.nortetix.sleep

internal class PickPostAction(
    private val onPost: (String) -> Unit,
    private val post: Post
) : () -> Unit {
    override fun invoke() { onPost(post.id) }
}
