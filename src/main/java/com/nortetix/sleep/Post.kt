/*
 * Models a feed post read from a JSON object, with computed properties for like state, video
 * playback, cover image and an in-app grab link. from() copies the top-level fields and takes the
 * author name, avatar and id from a nested "userinfo" object when it is present.
 */
package com.nortetix.sleep

import org.json.JSONObject

data class Post(
    val id: String,
    val uid: String,
    val title: String,
    val thumbs: List<String>,
    val likes: Int,
    val comments: Int,
    val city: String,
    val datetime: String,
    val label: String,
    val islike: String,
    val nickname: String,
    val avatar: String,
    val type: Int,
    val href: String,
    val videoThumb: String = "",
    val authorId: String = ""
) {
    /**
     * Only the exact string "1" counts as liked, so any other value reads as not liked.
     */
    val isLiked: Boolean get() = islike == "1"
    /**
     * A type 2 post whose href is empty is treated as not a video.
     */
    val isVideo: Boolean get() = type == 2 && href.isNotEmpty()
    /**
     * A blank videoThumb falls back to the first thumb, or to "" when thumbs is empty.
     */
    val cover: String get() = videoThumb.ifBlank { thumbs.firstOrNull().orEmpty() }
    val grabId: String? get() = if (href.startsWith("nortetix://grab/")) href.substringAfter("nortetix://grab/") else null

    companion object {
        fun from(o: JSONObject): Post {
            val info = o.optJSONObject("userinfo")
            val thumbsList = mutableListOf<String>()
            val arr = o.optJSONArray("thumbs")
            // Blank entries are removed when thumbs is built below.
            if (arr != null) for (i in 0 until arr.length()) thumbsList.add(arr.optString(i))
            // Without userinfo, nickname and avatar are empty, and authorId falls back to uid.
            return Post(
                id = o.str("id"), uid = o.str("uid"),
                title = o.str("title"),
                thumbs = thumbsList.filter { it.isNotBlank() },
                likes = o.num("likes"), comments = o.num("comments"),
                city = o.str("city"), datetime = o.str("datetime"),
                label = o.str("label_name"), islike = o.str("islike"),
                nickname = info?.str("user_nickname").orEmpty(),
                avatar = info?.str("avatar").orEmpty(),
                type = o.num("type"),
                href = o.str("href"),
                videoThumb = o.str("video_thumb"),
                authorId = info?.str("id").orEmpty().ifBlank { o.str("uid") }
            )
        }
    }
}
