/*
 * Models a comment read from JSON, including its nested replies. Author fields come first from a
 * "userinfo" object and fall back to the same keys at the top level. Blank likes and islike values
 * become "0".
 */
package com.nortetix.sleep

import org.json.JSONObject

data class PostComment(
    val id: String, val uid: String,
    val content: String, val nickname: String, val avatar: String,
    val datetime: String, val likes: String = "0", val islike: String = "0",
    val dynamicId: String = "",
    val replies: List<PostComment> = emptyList()
) {
    /**
     * Only "1" counts as liked.
     */
    val isLiked: Boolean get() = islike == "1"

    companion object {
        fun from(o: JSONObject): PostComment {
            val info = o.optJSONObject("userinfo")
            val replyArr = o.optJSONArray("replylist")
            // Replies go through this same parser, so replies nested at any depth are read, and a
            // missing "replylist" gives an empty list.
            return PostComment(
                id = o.str("id"), uid = o.str("uid"),
                content = o.str("content"),
                nickname = info?.str("user_nickname").orEmpty().ifBlank { o.str("user_nickname") },
                avatar = info?.str("avatar").orEmpty().ifBlank { o.str("avatar") },
                datetime = o.str("datetime"),
                likes = o.str("likes").ifBlank { "0" },
                islike = o.str("islike").ifBlank { "0" },
                dynamicId = o.str("dynamicid"),
                replies = replyArr?.jsonList()?.map { PostComment.from(it) } ?: emptyList()
            )
        }
    }
}
