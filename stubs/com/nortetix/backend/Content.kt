/*
 * 后端替身的内容服务（stand-in for the backend's Dynamic.* and Video.*）：动态（图文/视频、话题、点赞、
 * 评论与回复、评论点赞、举报、精选评论、推荐/最新/关注/个人/话题/搜索列表）和视频（列表、合集、点赞、收藏、
 * 追剧、发布、删除、举报、不感兴趣、评论）。
 */
package com.nortetix.backend

import kotlin.math.pow
import org.json.JSONObject

private fun author(uid: Int) = Db.users[uid]!!.let { obj("id" to it.id, "user_nickname" to it.nick, "avatar" to it.avatar) }

fun postJson(p: Post, me: User?) = obj("id" to p.id, "uid" to p.uid, "title" to p.title, "thumbs" to arr(p.thumbs),
    "likes" to p.likes.size, "comments" to Db.comments.values.count { it.kind == "post" && it.target == p.id },
    "city" to p.city, "datetime" to ago(p.time), "labelid" to p.label, "label_name" to Db.labels[p.label],
    "islike" to flag(me?.id in p.likes), "userinfo" to author(p.uid), "type" to p.type, "href" to p.href, "video_thumb" to p.videoThumb)

fun commentJson(k: Comment, me: User?): JSONObject = author(k.uid).let { a ->
    obj("id" to k.id, "uid" to k.uid, "touid" to k.touid, "content" to k.content, "userinfo" to a,
        "user_nickname" to a["user_nickname"], "avatar" to a["avatar"], "datetime" to ago(k.time), "likes" to k.likes.size,
        "islike" to flag(me?.id in k.likes), if (k.kind == "post") "dynamicid" to k.target else "videoid" to k.target,
        "replylist" to arr(Db.comments.values.filter { it.root == k.id && visible(it.uid, me) }.map { commentJson(it, me) }))
}

fun clipJson(v: Video, me: User?) = author(v.uid).let { a ->
    obj("id" to v.id, "uid" to v.uid, "title" to v.title, "thumb" to v.thumb, "href" to v.href, "likes" to v.likes.size,
        "comments" to Db.comments.values.count { it.kind == "video" && it.target == v.id }, "islike" to flag(me?.id in v.likes),
        "iscollect" to flag(me?.id in v.collects), "isfollow" to flag(me?.follows(v.uid) == true), "is_drama" to flag(v.drama),
        "series_id" to v.series, "episode" to v.episode, "user_nickname" to a["user_nickname"], "avatar" to a["avatar"],
        "userinfo" to a, "datetime" to ago(v.time))
}

fun seriesJson(s: Series, me: User?) = obj("id" to s.id, "title" to s.title, "cover" to s.cover, "intro" to s.intro,
    "is_vip" to flag(s.vip), "iscollect" to flag(me?.id in s.followers), "user_vip" to flag(me?.vip() == true),
    "episodes" to Db.videos.values.count { it.series == s.id && !it.deleted })

private fun live(c: Call) = Db.posts.values.filter { !it.deleted && visible(it.uid, c.me) }.reversed()
private fun List<Post>.out(c: Call) = page(c).map { postJson(it, c.me) }
private fun post(c: Call) = Db.posts[c.int("dynamicid")]?.takeIf { !it.deleted && Db.user(it.uid) != null } ?: fail("动态不存在或已删除")
private fun clips(c: Call) = Db.videos.values.filter { !it.deleted && c.me?.id !in it.hiddenBy && visible(it.uid, c.me) }.reversed()
private fun video(c: Call) = Db.videos[c.int("videoid")]?.takeIf { !it.deleted && Db.user(it.uid) != null } ?: fail("视频不存在或已删除")
private fun <T> MutableSet<T>.toggle(x: T) = (if (!remove(x)) add(x) else false).let { x in this }

/** 热度：赞与评论随时间衰减，越新越靠前。 */
private fun hot(likes: Int, comments: Int, time: Long) = (1 + likes + 2.0 * comments) / ((now() - time) / 3_600_000.0 + 2).pow(1.5)

private fun comment(c: Call, kind: String, target: Int, touid: Int): JSONObject {
    val me = c.user
    if (c["content"].isEmpty()) fail("评论内容不能为空")
    me.speak()
    val parent = c.int("commentid").takeIf { it > 0 }?.let { id ->
        Db.comments[id]?.takeIf { it.kind == kind && it.target == target } ?: fail("评论不存在")
    }
    val k = Comment(Db.next("comment"), kind, target, me.id, touid, parent?.let { if (it.root > 0) it.root else it.id } ?: 0, c["content"], now())
    Db.comments[k.id] = k
    return commentJson(k, me)
}

internal fun report(c: Call, kind: String, id: Int) {
    Db.reports += Triple(c.user.id, "$kind:$id", c["content"].ifEmpty { fail("请选择举报原因") })
}

fun MutableMap<String, Handler>.posts() {
    this["Dynamic.getRecommendDynamics"] = { c -> live(c).sortedByDescending { hot(it.likes.size, Db.comments.values.count { k -> k.target == it.id && k.kind == "post" }, it.time) }.out(c) }
    this["Dynamic.getNewDynamic"] = { c -> live(c).out(c) }
    this["Dynamic.getAttentionDynamic"] = { c -> live(c).filter { c.user.follows(it.uid) }.out(c) }
    this["Dynamic.getHomeDynamic"] = { c -> (c["touid"].toIntOrNull() ?: c.user.id).let { t -> live(c).filter { it.uid == t }.out(c) } }
    this["Dynamic.getLabelDynamic"] = { c -> live(c).filter { it.label == c.int("labelid") }.out(c) }
    this["Dynamic.searchDynamic"] = { c ->
        val k = c["key"]
        if (k.isEmpty()) emptyList() else live(c).filter { k in it.title || k in Db.labels[it.label].orEmpty() }.out(c)
    }
    this["Dynamic.getDynamic"] = { c -> post(c).let { if (!visible(it.uid, c.me)) fail("动态不存在或已删除"); postJson(it, c.me) } }
    fun uses(id: Int) = Db.posts.values.count { it.label == id && !it.deleted }
    this["Dynamic.getDynamicLabels"] = { _ -> Db.labels.keys.sortedByDescending { uses(it) }.map { obj("id" to it, "name" to Db.labels[it]) } }
    this["Dynamic.searchLabels"] = { c ->
        Db.labels.filter { c["key"].isNotEmpty() && c["key"] in it.value }.keys.sortedByDescending { uses(it) }.page(c)
            .map { obj("id" to it, "name" to Db.labels[it], "use_nums_msg" to "${uses(it)} 条动态") }
    }
    this["Dynamic.setDynamicLabel"] = { c ->
        c.user
        val name = c["name"].trimStart('#').trim().ifEmpty { fail("话题不能为空") }
        obj("labelid" to (Db.labels.entries.firstOrNull { it.value == name }?.key ?: Db.next("label").also { Db.labels[it] = name }))
    }
    this["Dynamic.SetDynamic"] = { c ->
        val me = c.user
        val thumbs = c["thumb"].split(';').map { it.trim() }.filter { it.isNotEmpty() }
        val type = c["type"].ifEmpty { "0" }
        if (type !in setOf("0", "1", "2")) fail("动态类型无效")
        if (type == "1" && thumbs.isEmpty()) fail("请至少选择一张图片")
        if (type == "2" && c["href"].isEmpty()) fail("请先上传视频")
        if (c["title"].isEmpty() && thumbs.isEmpty() && c["href"].isEmpty()) fail("内容不能为空")
        val label = c.int("labelid").takeIf { it in Db.labels } ?: 0
        val p = Post(Db.next("post"), me.id, c["title"], type, thumbs, c["href"], c["video_thumb"], label, me.city, now())
        Db.posts[p.id] = p
        postJson(p, me)
    }
    this["Dynamic.del"] = { c ->
        val p = post(c)
        if (p.uid != c.user.id) fail("只能删除自己的动态")
        p.deleted = true
        if (p.href.isNotEmpty()) Db.videos.values.filter { it.uid == p.uid && it.href == p.href }.forEach { it.deleted = true }
        null
    }
    this["Dynamic.addLike"] = { c -> post(c).let { obj("islike" to flag(it.likes.toggle(c.user.id)), "likes" to it.likes.size) } }
    this["Dynamic.report"] = { c -> report(c, "post", post(c).id); null }
    this["Dynamic.setComment"] = { c -> post(c).let { comment(c, "post", it.id, c.int("touid").takeIf { t -> t > 0 } ?: it.uid) } }
    // 动态详情页的评论列表（app 里原无此服务名，按 Dynamic.* 命名）：顶层评论新的在前，每条带 replylist
    this["Dynamic.getComments"] = { c ->
        val p = post(c)
        Db.comments.values.filter { it.kind == "post" && it.target == p.id && it.root == 0 && visible(it.uid, c.me) }.reversed().page(c).map { commentJson(it, c.me) }
    }
    this["Dynamic.addCommentLike"] = { c ->
        val k = Db.comments[c.int("commentid")] ?: fail("评论不存在")
        obj("islike" to flag(k.likes.toggle(c.user.id)), "likes" to k.likes.size)
    }
    this["Dynamic.getFeaturedComments"] = { c ->
        Db.comments.values.filter { it.kind == "post" && it.root == 0 && visible(it.uid, c.me) }
            .filter { k -> Db.posts[k.target]?.let { !it.deleted && visible(it.uid, c.me) } == true }
            .sortedWith(compareByDescending<Comment> { it.likes.size }.thenByDescending { it.time }).take(10).map { commentJson(it, c.me) }
    }
}

fun MutableMap<String, Handler>.videos() {
    this["Video.getVideoList"] = { c ->
        val all = clips(c)
        (if (c["type"] == "1") all.filter { it.drama && it.series in Db.series }.sortedWith(compareBy({ it.series }, { it.episode }))
        else all.sortedByDescending { v -> hot(v.likes.size, v.collects.size, v.time) }).page(c).map { clipJson(it, c.me) }
    }
    this["Video.getVideo"] = { c -> clipJson(video(c), c.me) }
    this["Video.getSeries"] = { c ->
        Db.series[c.int("seriesid")]?.let { s ->
            obj("series" to seriesJson(s, c.me), "list" to arr(Db.videos.values.filter { it.series == s.id && !it.deleted }
                .sortedBy { it.episode }.map { clipJson(it, c.me) }))
        }
    }
    this["Video.addLike"] = { c -> video(c).let { obj("islike" to flag(it.likes.toggle(c.user.id)), "likes" to it.likes.size) } }
    this["Video.addCollect"] = { c -> obj("iscollect" to flag(video(c).collects.toggle(c.user.id))) }
    this["Video.addSeriesCollect"] = { c -> obj("iscollect" to flag((Db.series[c.int("seriesid")] ?: fail("合集不存在")).followers.toggle(c.user.id))) }
    this["Video.getFollowSeriesList"] = { c -> Db.series.values.filter { c.user.id in it.followers }.reversed().page(c).map { seriesJson(it, c.me) } }
    this["Video.getMySeriesList"] = { c -> Db.series.values.filter { it.uid == c.user.id }.reversed().page(c).map { seriesJson(it, c.me) } }
    this["Video.createSeries"] = { c ->
        val s = Series(Db.next("series"), c.user.id, c["title"].ifEmpty { fail("请填写合集名称") }, c["cover"], c["intro"], false)
        Db.series[s.id] = s
        obj("seriesid" to s.id)
    }
    this["Video.setVideo"] = { c ->
        val me = c.user
        if (c["href"].isEmpty()) fail("请先上传视频")
        val series = c.int("series_id")
        if (series != 0 && Db.series[series]?.uid != me.id) fail("合集不存在")
        val v = Video(Db.next("video"), me.id, c["title"].ifEmpty { "分享视频" }, c["thumb"].ifEmpty { c["href"] }, c["href"],
            c["is_drama"] == "1" && series != 0, series, c.int("episode"), now())
        Db.videos[v.id] = v
        clipJson(v, me).put("videoid", v.id)
    }
    this["Video.del"] = { c ->
        val v = video(c)
        if (v.uid != c.user.id) fail("只能删除自己的视频")
        v.deleted = true
        Db.posts.values.filter { it.uid == v.uid && it.href == v.href }.forEach { it.deleted = true }
        null
    }
    this["Video.report"] = { c -> report(c, "video", video(c).id); null }
    this["Video.setBlack"] = { c -> video(c).hiddenBy += c.user.id; null }
    this["Video.setComment"] = { c -> video(c).let { comment(c, "video", it.id, c.int("touid").takeIf { t -> t > 0 } ?: it.uid) } }
}
