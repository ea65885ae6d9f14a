package com.nortetix.sleep

class OpenPostAction(private val post: Post, private val onPost: (String) -> Unit) : () -> Unit {
    /**
     * Binds one post so the callback fits a no-argument lambda.
     */
    override fun invoke() = openPost(onPost, post)
}
