/*
 * 后端替身的内存数据（stand-in for the backend's database）：账号、关注、动态、评论、视频、合集、频道、
 * 签到、处置、反馈、地址、抢购、订单与配置。启动时从 Seed.kt 的种子数据载入，其余全来自 App 的请求。
 */
package com.nortetix.backend

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import org.json.JSONObject

fun now(): Long = Db.clock()
fun today(): LocalDate = LocalDate.ofEpochDay(Math.floorDiv(now() + java.util.TimeZone.getDefault().getOffset(now()), 86_400_000L))
fun sha(s: String): String = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
fun fmt(ms: Long, p: String = "yyyy-MM-dd HH:mm"): String = SimpleDateFormat(p, Locale.US).format(Date(ms))

/** 列表里显示的时间：刚刚 / N分钟前 / N小时前 / 日期。 */
fun ago(ms: Long): String = (now() - ms).let { d ->
    when {
        d < 60_000 -> "刚刚"
        d < 3_600_000 -> "${d / 60_000}分钟前"
        d < 86_400_000 -> "${d / 3_600_000}小时前"
        else -> fmt(ms)
    }
}

class User(val id: Int, var mobile: String, var pass: String) {
    var nick = "星友$id"; var avatar = ""; var signature = ""; var sex = "0"; var interests = ""; var birthday = ""
    var vipEnd: LocalDate? = null; var vipGrade = ""
    var lng: Double? = null; var lat: Double? = null; var city = ""
    var active = 0L; var destroyAt = 0L; var bg = ""
    val tokens = mutableSetOf<String>(); val blocks = mutableSetOf<Int>(); val checkins = sortedSetOf<LocalDate>()
    var chances = 1; val invitees = mutableListOf<Int>(); var adBoosts = 0; var adDay: LocalDate? = null; var adUsed = 0
    val done = mutableSetOf<String>()
    fun gone() = destroyAt in 1..now()
    fun vip() = vipEnd?.let { !it.isBefore(today()) } == true
    fun follows(o: Int) = (id to o) in Db.follows
    fun penalty(type: String) = Db.penalties.values.firstOrNull { it.uid == id && it.type == type && it.active() }
    /** 处于禁言期则拒绝发言（评论、频道聊天）。 */
    fun speak() { penalty("mute")?.let { fail("你已被禁言，${it.until}前不能发言") } }
    /** 会员顺延 days 天；原本不是会员或买的是整月以上套餐时换成新等级。 */
    fun addVip(days: Long, grade: String) {
        if (!vip() || days >= 30) vipGrade = grade
        vipEnd = (vipEnd?.takeIf { vip() } ?: today()).plusDays(days)
    }
}

class Post(val id: Int, val uid: Int, val title: String, val type: String, val thumbs: List<String>, val href: String,
           val videoThumb: String, val label: Int, val city: String, val time: Long) {
    val likes = mutableSetOf<Int>(); var deleted = false
}

class Comment(val id: Int, val kind: String, val target: Int, val uid: Int, val touid: Int, val root: Int, val content: String, val time: Long) {
    val likes = mutableSetOf<Int>()
}

class Video(val id: Int, val uid: Int, val title: String, val thumb: String, val href: String, val drama: Boolean,
            val series: Int, val episode: Int, val time: Long) {
    val likes = mutableSetOf<Int>(); val collects = mutableSetOf<Int>(); val hiddenBy = mutableSetOf<Int>(); var deleted = false
}

class Series(val id: Int, val uid: Int, val title: String, val cover: String, val intro: String, val vip: Boolean) {
    val followers = mutableSetOf<Int>()
}

class Channel(val id: Int, val uid: Int, val name: String, val intro: String, val image: String, val time: Long) {
    var dissolved = false; val seen = HashMap<Int, Long>()
    fun online() = seen.values.count { now() - it < 60_000 }
}

class Msg(val id: Int, val channel: Int, val uid: Int, val content: String, val type: String, val voice: String, val length: Int, val time: Long)

class Penalty(val id: Int, val uid: Int, val type: String, val typeName: String, val until: String, val reason: String, val time: Long) {
    var appeal = ""; var appealStatus = ""; var reject = ""; var reply = ""
    fun active() = until == "永久" || until.isEmpty() ||
        runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(until)!!.time > now() }.getOrDefault(false)
}

class Feedback(val id: Int, val uid: Int, val typeName: String, var content: String, var reply: String) {
    var status = if (reply.isEmpty()) "0" else "1"
}

class Address(val id: Int, val uid: Int) {
    var name = ""; var phone = ""; var province = ""; var city = ""; var district = ""; var detail = ""; var default = false
}

class Product(val id: Int, val title: String, val cover: String, val price: String, val drawAt: Long) {
    val reserved = LinkedHashSet<Int>(); var drawn = false
}

class Win(val id: Int, val uid: Int, val product: Int, val time: Long) { var address = ""; var shipped = false; var expressNo = "" }

class Order(val no: String, val uid: Int, val product: String, val price: String, val wechat: Boolean) {
    /** 账单替身：只有测试代码能把它设为已付。 */
    var paid = false
}

object Db {
    var clock: () -> Long = System::currentTimeMillis
    private val ids = HashMap<String, Int>()
    fun next(kind: String): Int = ids.merge(kind, 1, Int::plus)!!

    val users = LinkedHashMap<Int, User>()
    val follows = LinkedHashSet<Pair<Int, Int>>()
    val codes = HashMap<String, Pair<String, Long>>()
    val labels = LinkedHashMap<Int, String>()
    val posts = LinkedHashMap<Int, Post>()
    val comments = LinkedHashMap<Int, Comment>()
    val reports = mutableListOf<Triple<Int, String, String>>()
    val videos = LinkedHashMap<Int, Video>()
    val series = LinkedHashMap<Int, Series>()
    val channels = LinkedHashMap<Int, Channel>()
    val msgs = mutableListOf<Msg>()
    val sounds = mutableListOf<JSONObject>()
    val penalties = LinkedHashMap<Int, Penalty>()
    val feedback = LinkedHashMap<Int, Feedback>()
    val addresses = LinkedHashMap<Int, Address>()
    val products = LinkedHashMap<Int, Product>()
    val wins = LinkedHashMap<Int, Win>()
    val orders = LinkedHashMap<String, Order>()
    /** 种子里的配置：background、version、room_name、vip_products、tasks。 */
    var config = JSONObject()
    /** 不在用户列表里的系统账号（客服 administrator），按账号名查。 */
    val accounts = HashMap<String, User>()

    init { Seed.load(this) }

    fun user(id: Any?): User? = (accounts[id.toString()] ?: users[id.toString().toIntOrNull()])?.takeIf { !it.gone() }
    fun byMobile(m: String) = users.values.lastOrNull { it.mobile == m && !it.gone() }
    fun addUser(mobile: String, pass: String) = User(next("user"), mobile, if (pass.isEmpty()) "" else sha(pass)).also { users[it.id] = it }
}
