/*
 * Requests Dynamic.getHomeDynamic for touid=uid and maps each entry through Post.from; because
 * runCatching also wraps the mapping, one bad entry empties the whole result.
 */
package com.nortetix.sleep

// 该用户的帖子动态第一页，请求失败时返回空列表。
fun fetchHomePosts(uid: String): List<Post> = runCatching {
    jsonList(Api.get("Dynamic.getHomeDynamic", mapOf("touid" to uid, "p" to "1")))
        .map { Post.from(it) }
}.getOrDefault(emptyList())
