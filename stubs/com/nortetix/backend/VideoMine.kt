/*
 * 后端替身的「我的视频 / 我的收藏」列表（stand-in for the backend's Video.getMyVideoList and
 * Video.getMyCollectList, which the app's my-videos page reads and the tree does not name）：
 * 自己发布的、或自己收藏的未删除视频，新的在前，每页 20 条。
 */
package com.nortetix.backend

fun MutableMap<String, Handler>.myVideos() {
    fun live() = Db.videos.values.filter { !it.deleted && Db.user(it.uid) != null }.reversed()
    this["Video.getMyVideoList"] = { c -> c.user.let { me -> live().filter { it.uid == me.id }.page(c).map { clipJson(it, me) } } }
    this["Video.getMyCollectList"] = { c -> c.user.let { me -> live().filter { me.id in it.collects }.page(c).map { clipJson(it, me) } } }
}
