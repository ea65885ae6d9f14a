/*
 * 后端替身的会员参与区与会员页服务（stand-in for the backend's Grab.getSection/getProduct/copyReward/getWinList,
 * User.getVipProducts 与会员订单确认 User.confirmVipOrder）：App 代码里原本没有这些服务名，随会员参与区接入时定名。
 */
package com.nortetix.backend

import org.json.JSONObject

private val stepNames = mapOf("copy" to "复制邀请文案", "share" to "分享给好友")

private fun productJson(p: Product, me: User) = obj("id" to p.id, "title" to p.title, "cover" to p.cover, "price" to p.price,
    "draw_time" to fmt(p.drawAt), "status" to flag(p.drawn), "reserved" to flag(me.id in p.reserved),
    "reserve_count" to p.reserved.size, "boost" to boostJson(me))

private fun JSONObject.list(f: (String, JSONObject) -> JSONObject) = keys().asSequence().map { f(it, getJSONObject(it)) }.toList()

fun MutableMap<String, Handler>.grab() {
    /** 参与区首页：我的预约机会、胜率、商品（未开奖在前）与任务（今日是否已做）。 */
    this["Grab.getSection"] = { c ->
        val me = c.user; draw()
        val tasks = (Db.config.optJSONObject("tasks") ?: JSONObject()).list { id, t ->
            val s = t.getJSONObject("steps")
            obj("id" to id, "title" to t.optString("title"), "steps" to arr(s.keys().asSequence().map { k ->
                obj("type" to k, "name" to (stepNames[k] ?: k), "reward" to s.getInt(k), "done" to flag("$id:$k:${today()}" in me.done))
            }.toList()))
        }
        obj("chances" to me.chances, "boost" to boostJson(me), "copy_done" to flag("copy:${today()}" in me.done),
            "products" to arr(Db.products.values.sortedBy { it.drawn }.map { productJson(it, me) }), "tasks" to arr(tasks))
    }
    this["Grab.getProduct"] = { c -> draw(); Db.products[c.int("productid")]?.let { productJson(it, c.user) } }
    /** 每天第一次复制邀请文案送一次预约机会。 */
    this["Grab.copyReward"] = { c ->
        val me = c.user; val fresh = me.done.add("copy:${today()}")
        if (fresh) me.chances++
        obj("granted" to flag(fresh), "chances" to me.chances)
    }
    this["Grab.getWinList"] = { c -> draw(); Db.wins.values.filter { it.uid == c.user.id }.reversed().page(c).map { winJson(it) } }
    this["User.getVipProducts"] = { _ ->
        Db.config.getJSONObject("vip_products").list { id, p -> obj("id" to id, "name" to p.optString("name"), "days" to p.optInt("days"), "price" to p.optString("price")) }
            .sortedBy { it.getInt("days") }
    }
    this["User.confirmVipOrder"] = ::confirmOrder
}
