/*
 * 后端替身的其余服务（stand-in for the backend's Radio.*, Safety.*, Grab.*, Task.*, Home.*, Jy2.*）：频道与聊天、
 * 在线与未眠人数、签到连续天数与会员奖励、白噪音列表；处置、申诉、封禁查询、反馈；抢购预约、看广告加速、
 * 到点开奖与中奖地址；任务；背景、版本与个人主页背景。
 */
package com.nortetix.backend

import java.time.LocalDate
import kotlin.random.Random
import org.json.JSONObject

private fun channelJson(ch: Channel) = obj("id" to ch.id, "uid" to ch.uid, "name" to ch.name, "intro" to ch.intro,
    "image" to ch.image, "online" to ch.online(), "addtime" to ch.time / 1000)

private fun msgJson(m: Msg) = Db.users[m.uid]!!.let { u ->
    obj("id" to m.id, "uid" to m.uid, "nickname" to u.nick, "avatar" to u.avatar, "content" to m.content,
        "addtime" to m.time / 1000, "type" to m.type, "voice" to m.voice, "voice_length" to m.length)
}

private fun channel(c: Call) = Db.channels[c.int("channel_id")]?.takeIf { !it.dissolved } ?: fail("频道不存在或已解散")

private fun streak(u: User, end: LocalDate): Int { var d = end; var n = 0; while (d in u.checkins) { n++; d = d.minusDays(1) }; return n }

private fun punishJson(p: Penalty) = obj("id" to p.id, "type" to p.type, "type_name" to p.typeName, "until" to p.until,
    "reason" to p.reason, "penalty_id" to p.id, "appeal_status" to p.appealStatus, "appeal_reject" to p.reject,
    "appeal_reply" to p.reply, "addtime" to fmt(p.time))

private fun appeal(p: Penalty, content: String): Any? {
    if (content.isEmpty()) fail("请填写申诉理由")
    if (content.length > 500) fail("申诉理由不能超过 500 字")
    if (p.appealStatus == "0") fail("申诉正在处理中，请耐心等待")
    p.appeal = content; p.appealStatus = "0"; p.reject = ""; p.reply = ""
    return punishJson(p)
}

/** 胜率：基础 10，每次看广告 +5，每邀请一位 +10，封顶 90；每天可看 3 次广告。 */
private fun total(u: User) = minOf(90, 10 + u.adBoosts * 5 + u.invitees.size * 10)
private fun adLeft(u: User) = if (u.adDay == today()) 3 - u.adUsed else 3

fun boostJson(u: User): JSONObject = u.invitees.size.let { n ->
    obj("total" to total(u), "cap" to 90, "invites" to n, "ad_left" to adLeft(u),
        "items" to obj("base" to 10, "ad" to u.adBoosts * 5, "invite" to n * 10), "config" to obj("ad" to "5", "invite" to "10"),
        "invite_stage" to obj("stage" to n / 3 + 1, "slots" to 3, "filled" to n % 3, "each" to 10),
        "invitees" to arr(u.invitees.mapNotNull { Db.user(it) }.map { obj("id" to it.id, "user_nickname" to it.nick, "avatar" to it.avatar) }))
}

fun winJson(w: Win) = Db.products[w.product]!!.let { p ->
    obj("id" to w.id, "recordid" to w.id, "productid" to p.id, "title" to p.title, "cover" to p.cover, "date" to fmt(w.time, "yyyy-MM-dd"),
        "address" to w.address, "has_address" to flag(w.address.isNotEmpty()), "express_status" to flag(w.shipped), "express_no" to w.expressNo)
}

/** 到开奖时间的商品按胜率加权抽出一位中奖者。 */
fun draw() = Db.products.values.filter { !it.drawn && it.drawAt <= now() }.forEach { p ->
    p.drawn = true
    val pool = p.reserved.mapNotNull { Db.user(it) }
    if (pool.isEmpty()) return@forEach
    var r = Random.nextInt(pool.sumOf { total(it) })
    val w = pool.first { r -= total(it); r < 0 }
    Win(Db.next("win"), w.id, p.id, now()).also { Db.wins[it.id] = it }
}

fun MutableMap<String, Handler>.radio() {
    this["Radio.getChannelList"] = { c ->
        Db.channels.values.filter { !it.dissolved }.sortedWith(compareByDescending<Channel> { it.online() }.thenByDescending { it.time })
            .page(c).map { channelJson(it) }
    }
    this["Radio.createChannel"] = { c ->
        val ch = Channel(Db.next("channel"), c.user.id, c["name"].ifEmpty { fail("请填写频道名称") }, c["intro"], c["image"], now())
        Db.channels[ch.id] = ch
        obj("channel_id" to ch.id)
    }
    val dissolve: Handler = { c -> channel(c).let { if (it.uid != c.user.id) fail("只有创建者可以解散频道"); it.dissolved = true }; null }
    this["Radio.dissolveChannel"] = dissolve
    this["Radio.DeleteChannel"] = dissolve
    this["Radio.getChatList"] = { c ->
        val ch = channel(c)
        c.me?.let { ch.seen[it.id] = now() }
        Db.msgs.filter { it.channel == ch.id && visible(it.uid, c.me) }.takeLast(50).map { msgJson(it) }
    }
    this["Radio.sendChat"] = { c ->
        val me = c.user; val ch = channel(c); val voice = c["type"] == "1"
        if (voice && (c["voice"].isEmpty() || c.int("voice_length") < 1)) fail("语音发送失败")
        if (!voice && c["content"].isEmpty()) fail("消息不能为空")
        me.speak()
        ch.seen[me.id] = now()
        Msg(Db.next("msg"), ch.id, me.id, c["content"], if (voice) "1" else "0", if (voice) c["voice"] else "", if (voice) c.int("voice_length") else 0, now())
            .also { Db.msgs += it }.let { msgJson(it) }
    }
    this["Radio.getAwakeCount"] = { _ ->
        obj("awake" to Db.users.values.count { now() - it.active < 600_000 }, "room_name" to Db.config.optString("room_name"))
    }
    this["Radio.checkIn"] = { c ->
        val u = c.user; val t = today()
        val fresh = u.checkins.add(t); val s = streak(u, t)
        val reward = if (fresh && s % 7 == 0) 3 else 0
        if (reward > 0) u.addVip(3L, "签到会员")
        obj("streak" to s, "reward_vip_days" to reward, "checked_today" to "1")
    }
    this["Radio.getCheckinInfo"] = { c ->
        val u = c.user; val t = today(); val done = t in u.checkins
        obj("streak" to streak(u, if (done) t else t.minusDays(1)), "checked_today" to flag(done),
            "dates" to arr(u.checkins.filter { it > t.minusDays(31) }.map { it.toString() }))
    }
    this["Radio.getAmbientSounds"] = { _ -> Db.sounds }
}

fun MutableMap<String, Handler>.others() {
    this["Safety.status"] = { c -> obj("punish" to arr(Db.penalties.values.filter { it.uid == c.user.id && it.active() }.map { punishJson(it) })) }
    this["Safety.appeal"] = { c -> appeal(Db.penalties[c.int("punishid")]?.takeIf { it.uid == c.user.id } ?: fail("处置记录不存在"), c["content"]) }
    fun ban(c: Call) = Db.byMobile(c["account"])?.penalty("ban") ?: fail("该账号未被封禁")
    this["Safety.banInfo"] = { c -> ban(c).let { obj("until" to it.until, "reason" to it.reason) } }
    this["Safety.banAppeal"] = { c -> appeal(ban(c), c["content"]); null }
    this["Safety.myFeedback"] = { c ->
        Db.feedback.values.filter { it.uid == c.user.id }.reversed().page(c)
            .map { obj("id" to it.id, "type_name" to it.typeName, "status" to it.status, "content" to it.content, "reply" to it.reply) }
    }
    this["Safety.feedbackReply"] = { c ->
        val f = Db.feedback[c.int("feedbackid")]?.takeIf { it.uid == c.user.id } ?: fail("反馈不存在")
        f.content += "\n追问：" + c["content"].ifEmpty { fail("请填写追问内容") }
        f.status = "0"
        null
    }

    this["Grab.reserve"] = { c ->
        val me = c.user; draw()
        val p = Db.products[c.int("productid")]?.takeIf { !it.drawn } ?: fail("商品不存在或已结束")
        if (me.id in p.reserved) fail("你已预约过该商品")
        if (me.chances <= 0) fail("预约机会已用完，邀请好友可获得更多机会")
        me.chances--; p.reserved += me.id
        obj("id" to p.id, "productid" to p.id, "title" to p.title, "cover" to p.cover, "chances" to me.chances,
            "draw_time" to fmt(p.drawAt), "boost" to boostJson(me))
    }
    this["Grab.adBoost"] = { c ->
        val u = c.user
        if (adLeft(u) <= 0) fail("今日加速次数已用完，明天再来")
        if (total(u) >= 90) fail("胜率已达上限")
        u.adUsed = if (u.adDay == today()) u.adUsed + 1 else 1
        u.adDay = today(); u.adBoosts++
        boostJson(u)
    }
    this["Grab.setWinAddress"] = { c ->
        draw()
        val w = Db.wins[c.int("recordid")]?.takeIf { it.uid == c.user.id } ?: fail("中奖记录不存在")
        if (w.shipped) fail("奖品已发货，不能再改地址")
        w.address = c["address"].ifEmpty { fail("请填写收货地址") }
        winJson(w)
    }
    this["Task.doTask"] = { c ->
        val u = c.user
        val reward = Db.config.optJSONObject("tasks")?.optJSONObject(c["taskid"])?.optJSONObject("steps")?.optInt(c["step_type"], -1) ?: -1
        if (reward < 0) fail("任务不存在")
        if (!u.done.add("${c["taskid"]}:${c["step_type"]}:${today()}")) fail("今日已完成该任务")
        u.chances += reward
        obj("taskid" to c["taskid"], "step_type" to c["step_type"], "reward" to reward, "chances" to u.chances)
    }
    this["Home.getBackground"] = { _ -> Db.config.optJSONObject("background") }
    this["Jy2.appVersion"] = { c ->
        val v = Db.config.getJSONObject("version"); val b = c.int("build")
        obj("mode" to if (b < v.optInt("min")) 2 else if (b < v.optInt("latest")) 1 else 0, "latest" to v.optInt("latest"),
            "version" to v.optString("version"), "note" to v.optString("note"), "url" to v.optString("url"))
    }
    this["Jy2.profileExtra"] = { c -> obj("bg" to (Db.user(c["touid"]) ?: fail("用户不存在")).bg) }
}
