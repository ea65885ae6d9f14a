/*
 * Keeps observable lists of deleted post ids and hrefs; a post is hidden by either one, a clip
 * only by a non-blank href.
 */
package com.nortetix.sleep

import androidx.compose.runtime.mutableStateListOf

/**
 * 本地删除记录：帖子 id 和非空的 href 地址，命中任一即隐藏。
 */
object Deleted {
    val posts = mutableStateListOf<String>()
    val hrefs = mutableStateListOf<String>()
    /**
     * Blank hrefs never match, so a post without one hides only by its id.
     */
    fun hides(p: Post) = posts.contains(p.id) || (p.href.isNotBlank() && hrefs.contains(p.href))
    fun hides(c: SleepClip) = c.href.isNotBlank() && hrefs.contains(c.href)
    fun mark(p: Post) { posts.add(p.id); if (p.href.isNotBlank()) hrefs.add(p.href) }
    fun mark(c: SleepClip) { if (c.href.isNotBlank()) hrefs.add(c.href) }
}
