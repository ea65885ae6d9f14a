/*
 * Describes one video item and parses it from a JSON object. Yes/no flags stay as strings, and the
 * boolean properties compare them against fixed values.
 */
package com.nortetix.sleep

import org.json.JSONObject

/** 一条助眠视频（Video.getVideoList / getVideo / getSeries 的条目）。 */
data class SleepClip(
    val id: String, val uid: String, val title: String, val thumb: String, val href: String,
    val likes: Int, val comments: Int,
    val islike: String, val iscollect: String, val isfollow: String,
    val seriesId: String, val episode: Int, val isDrama: String,
    val nickname: String, val avatar: String,
) {
    /** series_id 为空或 "0" 表示不属于合集 */
    val hasSeries: Boolean get() = seriesId.isNotBlank() && seriesId != "0"
    /**
     * True only for exactly "1"; blank, "0" or any other text is false.
     */
    val isDramaVideo: Boolean get() = isDrama == "1"

    companion object {
        /**
         * Blank like, collect and follow flags default to "0". Nickname and avatar come from the
         * nested userinfo object and fall back to the top-level field when it is missing or blank.
         * With no userinfo, info is null, orEmpty gives "" and the top-level value is used.
         */
        fun from(o: JSONObject): SleepClip {
            val info = o.optJSONObject("userinfo")
            return SleepClip(
                id = o.str("id"), uid = o.str("uid"), title = o.str("title"), thumb = o.str("thumb"),
                href = o.str("href"), likes = o.num("likes"), comments = o.num("comments"),
                islike = o.str("islike").ifBlank { "0" }, iscollect = o.str("iscollect").ifBlank { "0" },
                isfollow = o.str("isfollow").ifBlank { "0" },
                seriesId = o.str("series_id"), episode = o.num("episode"), isDrama = o.str("is_drama"),
                nickname = info?.str("user_nickname").orEmpty().ifBlank { o.str("user_nickname") },
                avatar = info?.str("avatar").orEmpty().ifBlank { o.str("avatar") },
            )
        }
    }
}
