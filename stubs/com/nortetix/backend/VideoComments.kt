/*
 * 后端替身的视频评论列表（stand-in for the backend's Video.getComments, which the app's comments sheet reads
 * and the tree does not name）：info[0] = {total, list}，list 为顶层评论（新的在前，各带 replylist），
 * total 为该视频全部评论数。
 */
package com.nortetix.backend

fun MutableMap<String, Handler>.videoComments() {
    this["Video.getComments"] = { c ->
        val v = Db.videos[c.int("videoid")]?.takeIf { !it.deleted } ?: fail("视频不存在或已删除")
        val all = Db.comments.values.filter { it.kind == "video" && it.target == v.id && visible(it.uid, c.me) }
        obj("total" to all.size, "list" to arr(all.filter { it.root == 0 }.reversed().map { commentJson(it, c.me) }))
    }
}
