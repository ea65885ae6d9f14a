package com.nortetix.sleep

/** 用户主页关注：调用 CommunityApi.follow，结果包装为 Result。 */
suspend fun followUser(uid: String): Result<String> = runCatching { CommunityApi.follow(uid) }
