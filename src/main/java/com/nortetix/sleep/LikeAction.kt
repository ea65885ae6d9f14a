package com.nortetix.sleep

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

/** 点赞操作 */
class LikeAction(private val post: Post, private val scope: CoroutineScope, private val posts: SnapshotStateMap<Feed, List<Post>>) : () -> Unit {
    /**
     * Holds no state of its own; like gets the shared scope and posts map.
     */
    override fun invoke() = like(scope, posts, post)
}
