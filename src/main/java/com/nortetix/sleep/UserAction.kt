/*
 * No-argument callback that passes the post's author id to onUser.
 */
package com.nortetix.sleep

class UserAction(private val onUser: (String) -> Unit, private val post: Post) : () -> Unit {
    override fun invoke() = onUser(post.authorId)
}
