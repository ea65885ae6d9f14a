/*
 * 后端替身的种子数据（stand-in seed data）：几位用户（手机号 13800000001~05，密码都是 123456；
 * 4 号在禁言期，5 号已封号）、客服账号 administrator、动态与评论、两个合集（一个 VIP）与视频、频道与聊天、白噪音、抢购商品、配置。
 * 时间以"多少分钟/小时前"给出，载入时换算成当前时间。图片与噪声由 /media/ 按名字生成。
 */
package com.nortetix.backend

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

private const val SEED = """{
"users": [
 {"mobile": "13800000001", "nick": "晚风", "sex": "2", "signature": "愿你今夜好梦", "interests": "白噪音,冥想", "lng": 121.47, "lat": 31.23, "city": "上海"},
 {"mobile": "13800000002", "nick": "失眠的猫", "sex": "1", "signature": "凌晨三点的常客", "interests": "夜跑,播客", "lng": 120.15, "lat": 30.28, "city": "杭州"},
 {"mobile": "13800000003", "nick": "月亮邮差", "sex": "2", "signature": "给睡不着的人送故事", "interests": "读书,故事", "lng": 116.40, "lat": 39.90, "city": "北京", "vip_days": 30, "vip_grade": "月度会员"},
 {"mobile": "13800000004", "nick": "数羊的人", "sex": "1", "signature": "一只羊，两只羊", "interests": "冥想", "lng": 121.50, "lat": 31.20, "city": "上海"},
 {"mobile": "13800000005", "nick": "夜航船", "sex": "0", "signature": "", "interests": "", "lng": 113.26, "lat": 23.13, "city": "广州"}],
"service": {"account": "administrator", "nick": "近屿客服"},
"follows": [[1, 2], [2, 1], [3, 1], [1, 3], [4, 1]],
"labels": ["失眠互助", "白噪音", "晚安打卡", "助眠好物"],
"posts": [
 {"uid": 4, "title": "分享一个睡前放松的呼吸法：吸气 4 秒，屏息 7 秒，呼气 8 秒", "label": 4, "minutes": 1500},
 {"uid": 3, "title": "连续打卡第 7 天，早睡真的会上瘾", "label": 3, "minutes": 300},
 {"uid": 1, "title": "晚安，星友们", "type": "1", "thumbs": ["/media/night1.png", "/media/night2.png"], "label": 3, "minutes": 200},
 {"uid": 2, "title": "凌晨三点还醒着，有人一起聊聊吗", "label": 1, "minutes": 90},
 {"uid": 1, "title": "今晚的雨声特别好听，配上白噪音很快就睡着了", "type": "1", "thumbs": ["/media/rain.png"], "label": 2, "minutes": 30}],
"comments": [
 {"post": 4, "uid": 1, "content": "我也醒着，听听雨声吧", "likes": [2, 3], "minutes": 80},
 {"post": 4, "uid": 2, "parent": 1, "content": "谢谢，好多了", "minutes": 70},
 {"post": 5, "uid": 3, "content": "是哪一段白噪音？求分享", "likes": [1], "minutes": 20}],
"series": [{"uid": 3, "title": "深夜电台故事", "cover": "/media/series1.png", "intro": "每晚一集，陪你入睡"},
 {"uid": 3, "title": "星河低语", "cover": "/media/series2.png", "intro": "会员专享的睡前低语", "vip": 1}],
"videos": [
 {"uid": 3, "title": "第1集 海边的灯塔", "thumb": "/media/v1.png", "series": 1, "episode": 1, "minutes": 600},
 {"uid": 3, "title": "第2集 守塔人的信", "thumb": "/media/v2.png", "series": 1, "episode": 2, "minutes": 500},
 {"uid": 2, "title": "窗外的雨", "thumb": "/media/v3.png", "minutes": 100},
 {"uid": 3, "title": "第1集 银河渡口", "thumb": "/media/v4.png", "series": 2, "episode": 1, "minutes": 700}],
"channels": [
 {"uid": 3, "name": "深夜读书会", "intro": "轻声读一段书", "image": "/media/ch2.png", "minutes": 2000},
 {"uid": 1, "name": "失眠互助频道", "intro": "睡不着就来这里聊聊", "image": "/media/ch1.png", "minutes": 1000}],
"messages": [
 {"channel": 2, "uid": 2, "content": "有人吗", "minutes": 15},
 {"channel": 2, "uid": 1, "content": "在的，一起听雨", "minutes": 14}],
"sounds": [
 {"name": "白噪音", "icon": "/media/white.png", "audio_url": "/media/white.wav"},
 {"name": "粉红噪音", "icon": "/media/pink.png", "audio_url": "/media/pink.wav"},
 {"name": "褐噪音", "icon": "/media/brown.png", "audio_url": "/media/brown.wav"},
 {"name": "海浪", "icon": "/media/wave.png", "audio_url": "/media/wave.wav"}],
"products": [
 {"title": "助眠香薰机", "cover": "/media/p1.png", "price": "199.00", "draw_hours": 48},
 {"title": "真丝眼罩", "cover": "/media/p2.png", "price": "59.00", "draw_hours": -24, "winner": 1}],
"penalties": [
 {"uid": 4, "type": "mute", "type_name": "禁言", "hours": 72, "reason": "发布不友善言论"},
 {"uid": 5, "type": "ban", "type_name": "封号", "until": "永久", "reason": "发布违规广告"}],
"feedback": [{"uid": 1, "type_name": "功能建议", "content": "希望增加更多白噪音", "reply": "感谢建议，已在排期中"}],
"config": {
 "room_name": "今夜无眠",
 "background": {"type": "default", "color": "DFD3CC", "image": "", "float_ball": {"on": "1", "image": "/media/ball.png", "productid": "1", "ver": "1"}},
 "version": {"latest": 0, "min": 0, "version": "1.0", "note": "", "url": ""},
 "vip_products": {"month": {"name": "月度会员", "days": 30, "price": "18.00"}, "quarter": {"name": "季度会员", "days": 90, "price": "48.00"},
  "year": {"name": "年度会员", "days": 365, "price": "168.00"}},
 "tasks": {"1": {"title": "分享邀请文案", "steps": {"copy": 1, "share": 1}}}}
}"""

object Seed {
    private fun JSONObject.ago() = now() - optLong("minutes") * 60_000L
    private fun JSONArray.each(f: (JSONObject) -> Unit) = (0 until length()).forEach { f(getJSONObject(it)) }
    private fun JSONArray.ints() = (0 until length()).map { getInt(it) }

    fun load(db: Db) {
        val s = JSONObject(SEED)
        s.getJSONArray("users").each { o ->
            db.addUser(o.getString("mobile"), "123456").apply {
                nick = o.getString("nick"); sex = o.getString("sex"); signature = o.getString("signature"); interests = o.getString("interests")
                lng = o.getDouble("lng"); lat = o.getDouble("lat"); city = o.getString("city"); avatar = "/media/u$id.png"; bg = "/media/bg$id.png"
                if (o.has("vip_days")) addVip(o.getLong("vip_days"), o.getString("vip_grade"))
            }
        }
        s.getJSONObject("service").let { o -> db.accounts[o.getString("account")] = User(db.next("user"), "", "").apply { nick = o.getString("nick"); avatar = "/media/u$id.png" } }
        s.getJSONArray("follows").let { a -> (0 until a.length()).forEach { a.getJSONArray(it).ints().let { (x, y) -> db.follows += x to y } } }
        s.getJSONArray("labels").let { a -> (0 until a.length()).forEach { db.labels[db.next("label")] = a.getString(it) } }
        s.getJSONArray("posts").each { o ->
            val thumbs = o.optJSONArray("thumbs")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
            val p = Post(db.next("post"), o.getInt("uid"), o.getString("title"), o.optString("type", "0"), thumbs, "", "",
                o.optInt("label"), db.users[o.getInt("uid")]!!.city, o.ago())
            db.posts[p.id] = p
        }
        s.getJSONArray("comments").each { o ->
            val k = Comment(db.next("comment"), "post", o.getInt("post"), o.getInt("uid"), db.posts[o.getInt("post")]!!.uid, o.optInt("parent"), o.getString("content"), o.ago())
            o.optJSONArray("likes")?.let { k.likes += it.ints() }
            db.comments[k.id] = k
        }
        s.getJSONArray("series").each { o ->
            db.next("series").let { db.series[it] = Series(it, o.getInt("uid"), o.getString("title"), o.getString("cover"), o.getString("intro"), o.optInt("vip") == 1) }
        }
        s.getJSONArray("videos").each { o ->
            val v = Video(db.next("video"), o.getInt("uid"), o.getString("title"), o.getString("thumb"), "", o.has("series"),
                o.optInt("series"), o.optInt("episode"), o.ago())
            db.videos[v.id] = v
        }
        s.getJSONArray("channels").each { o ->
            db.next("channel").let { db.channels[it] = Channel(it, o.getInt("uid"), o.getString("name"), o.getString("intro"), o.getString("image"), o.ago()) }
        }
        s.getJSONArray("messages").each { o -> db.msgs += Msg(db.next("msg"), o.getInt("channel"), o.getInt("uid"), o.getString("content"), "0", "", 0, o.ago()) }
        s.getJSONArray("sounds").each { o -> db.sounds += o.put("id", db.next("sound")) }
        s.getJSONArray("products").each { o ->
            val p = Product(db.next("product"), o.getString("title"), o.getString("cover"), o.getString("price"), now() + o.getLong("draw_hours") * 3_600_000L)
            db.products[p.id] = p
            if (o.has("winner")) { p.reserved += o.getInt("winner"); p.drawn = true; db.next("win").let { db.wins[it] = Win(it, o.getInt("winner"), p.id, p.drawAt) } }
        }
        s.getJSONArray("penalties").each { o ->
            val until = o.optString("until").ifEmpty { fmt(now() + o.getLong("hours") * 3_600_000L) }
            db.next("penalty").let { db.penalties[it] = Penalty(it, o.getInt("uid"), o.getString("type"), o.getString("type_name"), until, o.getString("reason"), now()) }
        }
        s.getJSONArray("feedback").each { o ->
            db.next("feedback").let { db.feedback[it] = Feedback(it, o.getInt("uid"), o.getString("type_name"), o.getString("content"), o.getString("reply")) }
        }
        db.config = s.getJSONObject("config")
    }
}
