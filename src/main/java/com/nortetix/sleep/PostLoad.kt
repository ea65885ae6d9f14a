/*
 * Fetches and parses one post by id. Any exception or an empty response gives null.
 */
package com.nortetix.sleep

fun loadPost(id: String): Post? = runCatching {
    Api.get("Dynamic.getDynamic", mapOf("dynamicid" to id)).optJSONObject(0)?.let { Post.from(it) }
}.getOrNull()
