/*
 * Loads page one of the session user's home dynamics; any error gives an empty list.
 */
package com.nortetix.sleep

internal suspend fun loadDynamics(): List<Post> = try {
    val data = Api.get("Dynamic.getHomeDynamic", mapOf("touid" to Session.uid, "p" to "1"))
    data.jsonList().map { Post.from(it) }
} catch (_: Throwable) { emptyList() }
