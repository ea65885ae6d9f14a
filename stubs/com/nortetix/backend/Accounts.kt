/*
 * 后端替身的账号服务（stand-in for the backend's Login.* and User.*）：验证码、注册、登录（密码与一键）、
 * 封禁与注销、资料、位置与附近、在线、关注/粉丝/好友、拉黑、收货地址、会员订单（账单替身：确认一律未支付）。
 */
package com.nortetix.backend

import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

private val MOBILE = Regex("^1\\d{10}$")

/** 登录与资料接口里的用户对象（token 只在登录时给）。 */
fun userJson(u: User, token: String = ""): JSONObject = obj(
    "id" to u.id, "user_nickname" to u.nick, "avatar" to u.avatar, "signature" to u.signature, "token" to token,
    "usersign" to sha("im:${u.id}").take(32), "mobile" to u.mobile, "sex" to u.sex, "interests" to u.interests,
    "birthday" to u.birthday, "vipType" to flag(u.vip()), "vipGrade" to if (u.vip()) u.vipGrade else "",
    "vipEndtime" to if (u.vip()) u.vipEnd.toString() else "",
    "vipDaysLeft" to if (u.vip()) u.vipEnd!!.toEpochDay() - today().toEpochDay() else 0)

fun brief(u: User, me: User?) = obj("id" to u.id, "user_nickname" to u.nick, "avatar" to u.avatar,
    "signature" to u.signature, "isattention" to flag(me?.follows(u.id) == true))

/** 附近/在线/搜索的用户卡片；origin 已知时带距离。 */
fun nearJson(u: User, me: User?, origin: Pair<Double, Double>?) = brief(u, me).put("city", u.city).put("sex", u.sex)
    .put("interests", u.interests).put("distance", km(origin, u)?.let { if (it < 1) "${(it * 1000).toInt()}m" else "%.1fkm".format(java.util.Locale.US, it) } ?: "")
    .put("recent_title", Db.posts.values.lastOrNull { it.uid == u.id && !it.deleted }?.title ?: "")

fun km(o: Pair<Double, Double>?, u: User): Double? {
    val (lng, lat) = o ?: return null
    val lng2 = u.lng ?: return null; val lat2 = u.lat ?: return null
    val r = Math::toRadians
    val h = sin(r(lat2 - lat) / 2).pow(2) + cos(r(lat)) * cos(r(lat2)) * sin(r(lng2 - lng) / 2).pow(2)
    return 2 * 6371 * asin(sqrt(h))
}

/** 对方可见：未注销、未被我拉黑。 */
fun visible(uid: Int, me: User?) = Db.user(uid) != null && me?.blocks?.contains(uid) != true

private fun origin(c: Call, me: User?): Pair<Double, Double>? {
    val lng = c["lng"].toDoubleOrNull(); val lat = c["lat"].toDoubleOrNull()
    return if (lng != null && lat != null) lng to lat else me?.lng?.let { it to me.lat!! }
}

private fun others(c: Call) = Db.users.values.filter { it.id != c.me?.id && visible(it.id, c.me) && (c["sex"] !in setOf("1", "2") || it.sex == c["sex"]) }

/** 登录的共同规则：注销、封禁拦下，否则发新 token。 */
private fun signIn(u: User): JSONObject {
    u.penalty("ban")?.let { fail("账号已被封禁（${it.until.ifEmpty { "永久" }}）：${it.reason}") }
    val t = UUID.randomUUID().toString().replace("-", "")
    u.tokens += t; u.active = now()
    return userJson(u, t)
}

private fun address(c: Call, a: Address): JSONObject {
    if (c["name"].isEmpty() || c["phone"].isEmpty() || c["detail"].isEmpty()) fail("请填写完整的收货信息")
    a.name = c["name"]; a.phone = c["phone"]; a.province = c["province"]; a.city = c["city"]; a.district = c["district"]; a.detail = c["detail"]
    Db.addresses[a.id] = a
    if (Db.addresses.values.none { it.uid == a.uid && it.default }) a.default = true
    return addressJson(a)
}

fun addressJson(a: Address) = obj("id" to a.id, "name" to a.name, "phone" to a.phone, "province" to a.province,
    "city" to a.city, "district" to a.district, "detail" to a.detail, "is_default" to flag(a.default))

private fun order(c: Call, wechat: Boolean): JSONObject {
    val me = c.user
    val p = Db.config.optJSONObject("vip_products")?.optJSONObject(c["product"]) ?: fail("会员套餐不存在")
    val no = fmt(now(), "yyyyMMddHHmmss") + "%04d".format(Db.next("order"))
    val o = Order(no, me.id, c["product"], p.optString("price"), wechat).also { Db.orders[no] = it }
    if (!wechat) return obj("orderno" to no, "order_string" to "out_trade_no=$no&total_amount=${o.price}&subject=${p.optString("name")}")
    val f = obj("appid" to "wx-standin", "partnerid" to "standin", "prepayid" to "prepay$no", "package" to "Sign=WXPay",
        "noncestr" to sha(no).take(16), "timestamp" to (now() / 1000).toString())
    return f.put("sign", sha(f.toString()).take(32)).put("orderno", no)
}

/**
 * 会员订单确认（服务名由会员页传入，随其接入时登记到 services）：账单替身，未付款一律回"订单未支付"，
 * 已付才按套餐开通会员。
 */
fun confirmOrder(c: Call): Any? {
    val o = Db.orders[c["orderno"]]?.takeIf { it.uid == c.user.id } ?: fail("订单不存在")
    if (!o.paid) fail("订单未支付")
    val p = Db.config.getJSONObject("vip_products").getJSONObject(o.product)
    if (Db.orders.remove(o.no) != null) c.user.addVip(p.optLong("days"), p.optString("name"))
    return userJson(c.user)
}

fun MutableMap<String, Handler>.accounts() {
    this["Login.getCode"] = { c ->
        val m = c["mobile"]
        if (!MOBILE.matches(m)) fail("请输入正确的手机号")
        if (Db.byMobile(m) != null) fail("该手机号已注册，请直接登录", 1004)
        Db.codes[m]?.let { if (now() - it.second < 60_000) fail("验证码发送太频繁，请稍后再试") }
        val code = (100000 + java.util.Random().nextInt(900000)).toString()
        Db.codes[m] = code to now()
        // 没有短信网关：验证码直接回给 App（它会自动填写）
        Data(obj("code" to 0, "msg" to "验证码已发送", "verificationcode" to code, "info" to org.json.JSONArray()))
    }
    this["Login.userReg"] = { c ->
        val m = c["user_login"]
        if (!MOBILE.matches(m)) fail("请输入正确的手机号")
        if (Db.byMobile(m) != null) fail("该手机号已注册，请直接登录", 1004)
        val sent = Db.codes[m]
        if (sent == null || sent.first != c["code"] || now() - sent.second > 300_000) fail("验证码错误或已过期")
        if (c["user_pass"].length < 6) fail("密码至少 6 位")
        if (c["user_pass"] != c["user_pass2"]) fail("两次输入的密码不一致")
        Db.codes.remove(m)
        val u = Db.addUser(m, c["user_pass"])
        Db.user(c["inviter"])?.takeIf { it.id != u.id }?.let { it.chances++; it.invitees += u.id }
        obj("id" to u.id)
    }
    this["Login.userLogin"] = { c ->
        val u = Db.byMobile(c["user_login"])
        if (u == null || u.pass.isEmpty() || u.pass != sha(c["user_pass"])) fail("账号或密码错误")
        signIn(u)
    }
    this["Login.oneKeyLogin"] = { c ->
        // 一键登录替身：运营商 token 无从核验，取其末尾 11 位手机号（新号即注册）
        val m = Regex("1\\d{10}$").find(c["access_token"])?.value ?: fail("一键登录不可用，请用密码登录")
        signIn(Db.byMobile(m) ?: Db.addUser(m, ""))
    }
    this["Login.logout"] = { c -> c.me?.tokens?.remove(c["token"]); null }
    this["Login.getCancelCondition"] = { c -> obj("destroy_time" to c.user.destroyAt.takeIf { it > 0 }?.let { fmt(it) }) }
    this["Login.cancelAccount"] = { c ->
        val u = c.user
        if (u.destroyAt > 0) fail("已申请注销，请勿重复提交")
        u.destroyAt = now() + 7 * 86_400_000L
        obj("destroy_time" to fmt(u.destroyAt))
    }
    this["Login.cancelCancel"] = { c -> if (c.user.destroyAt == 0L) fail("没有待撤回的注销申请"); c.user.destroyAt = 0; null }

    this["User.getBaseInfo"] = { c -> userJson(c.user, c["token"]) }
    this["User.updateAvatar"] = { c -> c.user.avatar = c["avatar"].ifEmpty { fail("请先上传头像") }; userJson(c.user) }
    this["User.updateFields"] = { c ->
        val u = c.user
        val f = runCatching { JSONObject(c["fields"]) }.getOrElse { fail("资料格式不正确") }
        val nick = f.optString("user_nickname").trim()
        if (nick.length > 16) fail("昵称不能超过 16 个字")
        if (f.has("sex") && f.optString("sex") !in setOf("0", "1", "2")) fail("性别无效")
        if (nick.isNotEmpty()) u.nick = nick
        if (f.has("signature")) u.signature = f.optString("signature").trim()
        if (f.has("sex")) u.sex = f.optString("sex")
        if (f.has("interests")) u.interests = f.optString("interests").trim()
        if (f.has("birthday")) u.birthday = f.optString("birthday")
        userJson(u)
    }
    this["User.setLocation"] = { c ->
        val u = c.user
        u.lng = c["lng"].toDoubleOrNull() ?: fail("位置无效"); u.lat = c["lat"].toDoubleOrNull() ?: fail("位置无效")
        if (c["city"].isNotEmpty()) u.city = c["city"]
        null
    }
    this["User.getNearby"] = { c ->
        val o = origin(c, c.me); val d = c.int("distance")
        others(c).filter { it.lng != null }.map { it to km(o, it) }.filter { d <= 0 || it.second == null || it.second!! <= d }
            .sortedBy { it.second ?: Double.MAX_VALUE }.page(c).map { nearJson(it.first, c.me, o) }
    }
    this["User.getOnlineUsers"] = { c -> others(c).filter { now() - it.active < 600_000 }.map { nearJson(it, c.me, origin(c, c.me)) } }
    this["User.setAttent"] = { c ->
        val me = c.user; val t = Db.user(c["touid"]) ?: fail("用户不存在")
        if (t.id == me.id) fail("不能关注自己")
        val e = me.id to t.id
        if (!Db.follows.remove(e)) Db.follows += e
        obj("isattent" to flag(e in Db.follows))
    }
    this["User.getFriendList"] = { c ->
        val me = c.user
        Db.follows.filter { it.first == me.id && Db.follows.contains(it.second to me.id) }.reversed()
            .mapNotNull { Db.user(it.second) }.page(c).map { brief(it, me) }
    }
    this["User.getFansList"] = { c ->
        val t = c["touid"].toIntOrNull() ?: c.user.id
        Db.follows.filter { it.second == t }.reversed().mapNotNull { Db.user(it.first) }.filter { visible(it.id, c.me) }.page(c).map { brief(it, c.me) }
    }
    this["User.getFollowsList"] = { c ->
        val t = c["touid"].toIntOrNull() ?: c.user.id
        Db.follows.filter { it.first == t }.reversed().mapNotNull { Db.user(it.second) }.filter { visible(it.id, c.me) }.page(c).map { brief(it, c.me) }
    }
    this["User.searchUsers"] = { c ->
        val k = c["key"]
        if (k.isEmpty()) emptyList() else others(c).filter { k in it.nick || it.id.toString() == k }.page(c).map { nearJson(it, c.me, null) }
    }
    this["User.setBlack"] = { c ->
        val me = c.user; val t = Db.user(c["touid"]) ?: fail("用户不存在")
        if (!me.blocks.remove(t.id)) me.blocks += t.id
        obj("isblack" to flag(t.id in me.blocks))
    }
    this["User.getPmUserInfo"] = { c ->
        val u = Db.user(c["touid"]) ?: fail("用户不存在")
        brief(u, c.me).put("sex", u.sex).put("city", u.city).put("interests", u.interests).put("birthday", u.birthday)
            .put("isattent", flag(c.me?.follows(u.id) == true))
    }
    this["User.addAddress"] = { c -> address(c, Address(Db.next("address"), c.user.id)) }
    this["User.updateAddress"] = { c -> address(c, Db.addresses[c.int("id")]?.takeIf { it.uid == c.user.id } ?: fail("地址不存在")) }
    this["User.delAddress"] = { c ->
        val a = Db.addresses[c.int("id")]?.takeIf { it.uid == c.user.id } ?: fail("地址不存在")
        Db.addresses.remove(a.id)
        if (a.default) Db.addresses.values.firstOrNull { it.uid == a.uid }?.default = true
        null
    }
    this["User.createWxVipOrder"] = { c -> order(c, true) }
    this["User.createAliVipOrder"] = { c -> order(c, false) }
}
