/*
 * Binds one comment to an open callback as a no-argument action.
 */
package com.nortetix.sleep

private class FeaturedSectionOpenAction(
    private val onOpen: (PostComment) -> Unit,
    private val comment: PostComment
) : () -> Unit {
    override fun invoke() {
        onOpen(comment)
    }
}
