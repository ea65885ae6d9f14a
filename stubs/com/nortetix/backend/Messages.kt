/*
 * 后端替身的消息页服务（stand-in for the backend's notification and feedback-submit services, which the app's
 * message tab needs and its code names nowhere else）：User.getNotifyList 由库里的评论与回复、点赞、关注、
 * 中奖与发货、处罚记录得出我的互动通知（列出即记为已读），User.delNotify 删掉一条，Safety.addFeedback 新建反馈。
 */
package com.nortetix.backend

import org.json.JSONObject

/** 通知的删除 / 已读记录与点赞、关注发生的时间（键：通知 id 前缀 + 对象 + 谁）。 */
object Notices {
    val deleted = HashMap<Int, MutableSet<String>>()
    val seen = HashMap<Int, MutableSet<String>>()
    val stamps = HashMap<String, Long>()
}

private class Note(val id: String, val type: String, val from: Int?, val content: String, val time: Long, val extra: JSONObject = JSONObject())

/** 我收到的全部通知（未删的、对方可见的），新的在前。 */
private fun notes(me: User): List<Note> {
    draw()
    val out = mutableListOf<Note>()
    Db.comments.values.forEach { k ->
        val to = setOf(k.touid, Db.comments[k.root]?.uid)
        if (k.uid == me.id || me.id !in to) return@forEach
        val target = if (k.kind == "post") Db.posts[k.target]?.takeIf { !it.deleted } else Db.videos[k.target]?.takeIf { !it.deleted }
        target ?: return@forEach
        out += Note("c${k.id}", "2", k.uid, k.content, k.time, obj(if (k.kind == "post") "dynamicid" to k.target else "videoid" to k.target))
    }
    Db.posts.values.filter { it.uid == me.id && !it.deleted }.forEach { p ->
        p.likes.filter { it != me.id }.forEach { u ->
            out += Note("lp${p.id}-$u", "1", u, "赞了你的动态", Notices.stamps["lp${p.id}-$u"] ?: p.time, obj("dynamicid" to p.id))
        }
    }
    Db.videos.values.filter { it.uid == me.id && !it.deleted }.forEach { v ->
        v.likes.filter { it != me.id }.forEach { u ->
            out += Note("lv${v.id}-$u", "1", u, "赞了你的视频", Notices.stamps["lv${v.id}-$u"] ?: v.time, obj("videoid" to v.id))
        }
    }
    Db.follows.filter { it.second == me.id }.forEach { (u, _) -> out += Note("f$u", "4", u, "关注了你", Notices.stamps["f$u-${me.id}"] ?: 0L) }
    Db.wins.values.filter { it.uid == me.id }.forEach { w ->
        val title = Db.products[w.product]?.title.orEmpty()
        out += if (w.shipped) Note("s${w.id}", "6", null, "你的奖品「$title」已发货", w.time, winJson(w))
        else Note("w${w.id}", "5", null, "恭喜你抽中「$title」" + if (w.address.isEmpty()) "，请填写收货地址" else "，等待平台发货", w.time, winJson(w))
    }
    Db.penalties.values.filter { it.uid == me.id }.forEach { p ->
        out += Note("p${p.id}", "7", null, "你因「${p.reason}」被${p.typeName}，期限：${p.until.ifEmpty { "永久" }}", p.time)
    }
    val gone = Notices.deleted[me.id].orEmpty()
    return out.filter { it.id !in gone && (it.from == null || visible(it.from, me)) }.sortedByDescending { it.time }
}

fun MutableMap<String, Handler>.messages() {
    // 点赞与关注本身不记时间：在这里记下发生的时刻，通知按它排序
    fun stamp(service: String, key: (Call) -> String) {
        val h = getValue(service)
        this[service] = { c -> h(c).also { Notices.stamps[key(c)] = now() } }
    }
    stamp("Dynamic.addLike") { "lp${it.int("dynamicid")}-${it.me?.id}" }
    stamp("Video.addLike") { "lv${it.int("videoid")}-${it.me?.id}" }
    stamp("User.setAttent") { "f${it.me?.id}-${it["touid"]}" }

    this["User.getNotifyList"] = { c ->
        val me = c.user
        val seen = Notices.seen.getOrPut(me.id) { mutableSetOf() }
        notes(me).page(c).map { n ->
            val u = n.from?.let { Db.users[it] }
            n.extra.put("id", n.id).put("type", n.type).put("content", n.content).put("addtime", if (n.time > 0) ago(n.time) else "")
                .put("user_nickname", u?.nick ?: "").put("avatar", u?.avatar ?: "").put("isread", flag(!seen.add(n.id)))
                .put("recordid", n.extra.optString("recordid", "0"))
        }
    }
    this["User.delNotify"] = { c ->
        val me = c.user
        val id = c["id"].takeIf { id -> notes(me).any { it.id == id } } ?: fail("通知不存在或已删除")
        Notices.deleted.getOrPut(me.id) { mutableSetOf() } += id
        null
    }
    this["Safety.addFeedback"] = { c ->
        val me = c.user
        val content = c["content"].ifEmpty { fail("请填写反馈内容") }
        if (content.length > 500) fail("反馈内容不能超过 500 字")
        val f = Feedback(Db.next("feedback"), me.id, c["type_name"].ifEmpty { "其他" }, content, "")
        Db.feedback[f.id] = f
        obj("id" to f.id, "type_name" to f.typeName, "status" to f.status, "content" to f.content, "reply" to f.reply)
    }
}
