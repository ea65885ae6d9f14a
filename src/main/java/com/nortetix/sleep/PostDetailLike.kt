/*
 * Wraps toggleLike for the post so that any thrown exception becomes a failed Result.
 */
package com.nortetix.sleep

internal suspend fun toggleLikeResult(post: Post): Result<Pair<String, Int?>> = runCatching {
    CommunityApi.toggleLike(post.id)
}
