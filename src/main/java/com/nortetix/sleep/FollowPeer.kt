/*
 * Exceptions from CommunityApi.follow, cancellation included, come back as a failed Result.
 */
package com.nortetix.sleep

/** 关注对方，结果包装为 Result。 */
suspend fun followPeer(peerId: String): Result<String> = runCatching {
    CommunityApi.follow(peerId)
}
