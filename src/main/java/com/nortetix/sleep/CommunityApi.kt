/*
 * Wraps community endpoints on Api.get, parsing responses into Post and NearUser models. nearby
 * swallows request failures and falls back to recommended posts, turning each distinct author into
 * a user card. liked checks login, runs toggleLike on the IO dispatcher, and merges the returned
 * like state into a copied list.
 */
package com.nortetix.sleep

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 社区相关接口(动态/点赞/关注/附近/在线)。 */
object CommunityApi {
    /** 动态列表(纯数组) */
    fun feed(api: String, page: Int): List<Post> = Api.get(api, mapOf("p" to page.toString())).jsonList()
        .map { Post.from(it) }

    /**
     * 附近 (User.getNearby) + 兜底：
     * - 附近命中 → 返回附近列表。
     * - 附近为空 → 回落广场推荐(Dynamic.getRecommendDynamics)，按发布者去重转成用户卡。
     * - 广场也空 → 空列表。
     */
    fun nearby(page: Int, sex: Int, distance: Int): List<NearUser> {
        val params = mutableMapOf("p" to page.toString(), "sex" to sex.toString(), "distance" to distance.toString())
        // Coordinates are sent only when set; empty values are left out.
        if (Place.lng.isNotEmpty()) params["lng"] = Place.lng
        if (Place.lat.isNotEmpty()) params["lat"] = Place.lat
        // Any exception from the request or parsing yields an empty list, which triggers the
        // fallback.
        val near = runCatching { Api.get("User.getNearby", params).jsonList().map { NearUser.from(it) } }.getOrDefault(emptyList())
        if (near.isNotEmpty()) return near

        val plaza = runCatching { feed("Dynamic.getRecommendDynamics", page) }.getOrDefault(emptyList())
            .filter { it.authorId.isNotBlank() }
        // Keeps the first post per author, so three posts by one author give one card built from
        // the earliest-listed post.
        return plaza.distinctBy { it.authorId }.map { p ->
            NearUser(
                p.authorId, p.nickname, p.avatar, "",
                p.city, "", "0", "0", "", p.title,
            )
        }
    }

    /** 在线用户 (User.getOnlineUsers)，可选位置。 */
    fun online(sex: Int = 0): List<NearUser> {
        val params = mutableMapOf("sex" to sex.toString())
        if (Place.lng.isNotEmpty()) params["lng"] = Place.lng
        if (Place.lat.isNotEmpty()) params["lat"] = Place.lat
        return Api.get("User.getOnlineUsers", params).jsonList().map { NearUser.from(it) }
    }

    // ===== 点赞 / 关注 =====
    /** 点赞：Dynamic.addLike?dynamicid={id}&sign=签名。返回 (islike, likes)。 */
    fun toggleLike(id: String): Pair<String, Int?> {
        // The signature covers the session uid and post id, yet only dynamicid and sign are sent.
        val sign = Signer.sign(mapOf("uid" to Session.uid, "dynamicid" to id))
        val obj = Api.get("Dynamic.addLike", mapOf("dynamicid" to id, "sign" to sign)).optJSONObject(0)
        // A missing object gives islike "0" and null likes; a non-numeric count also becomes null.
        return (obj?.str("islike") ?: "0") to obj?.str("likes")?.toIntOrNull()
    }
    /** 关注/取关：User.setAttent?touid={uid}。返回 isattent，缺省 "0"。 */
    fun follow(uid: String): String =
        Api.get("User.setAttent", mapOf("touid" to uid)).optJSONObject(0)?.str("isattent") ?: "0"

    /** 点赞动作（需登录，成功后按返回结果更新）。返回应用后的列表，未登录/失败返回 null。 */
    suspend fun liked(ps: List<Post>, p: Post): List<Post>? {
        if (!AppState.loggedIn) { AppState.show("请先登录"); return null }
        val res = withContext(Dispatchers.IO) { runCatching { toggleLike(p.id) }.getOrNull() }
            ?: run { AppState.show("操作失败，请稍后再试"); return null }
        // A null count keeps the old likes; other posts pass through unchanged.
        return ps.map { if (it.id == p.id) it.copy(islike = res.first, likes = res.second ?: it.likes) else it }
    }

}
