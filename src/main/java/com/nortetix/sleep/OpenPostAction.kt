/*
 * Opens a post as a no-argument callback through openPost, which caches it before navigating by
 * id.
 */
package com.nortetix.sleep

class OpenPostAction(private val post: Post, private val onPost: (String) -> Unit) : () -> Unit {
    override fun invoke() = openPost(onPost, post)
}

/** 先把动态放进缓存，详情页就能立即显示，再按 id 打开。 */
internal fun openPost(onPost: (String) -> Unit, post: Post) {
    PostCache.map[post.id] = post
    onPost(post.id)
}
