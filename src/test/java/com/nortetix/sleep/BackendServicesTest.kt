/*
 * Exercises each backend service family through the app's own request helpers and parsers, with
 * one test per family. Each test first registers or logs in through TestBackend, because later
 * calls run under whatever session that login leaves. Switching accounts in the middle of a test
 * changes whose data the following calls see and act on. get sends a GET with the given pairs as
 * params, first takes row 0 of the returned array, and fails returns the message of the exception
 * a block throws.
 */
package com.nortetix.sleep

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import com.nortetix.backend.Db
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One job per service family through the app's own callers, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendServicesTest {
    /**
     * The two !! make the test fail when the block succeeds or its exception has no message, so an
     * asserted text always comes from a real error.
     */
    private fun fails(block: () -> Any?): String = runCatching { block() }.exceptionOrNull()!!.message!!
    private fun get(s: String, vararg p: Pair<String, String>) = Api.get(s, mapOf(*p))
    private fun first(s: String, vararg p: Pair<String, String>): JSONObject = get(s, *p).getJSONObject(0)

    /**
     * Order matters in this test. Cancellation must be requested before loadCancelDestroyTime can
     * report a pending time. The second ProfileScreenCancelRequest fails because the first one
     * already withdrew the request.
     */
    @Test fun registerAndLoginRules() {
        val u = TestBackend.register("13900000001")
        assertTrue(u.id.isNotBlank() && u.token.isNotBlank() && u.usersign.isNotBlank())
        // The masked form keeps the first three and last four of the eleven digits and stars the
        // middle four.
        assertEquals("139****0001", u.maskedMobile)
        // a registered number: getCode answers 1004 at data level (the sheet hands the phone to login)
        assertEquals(1004, Api.payload("Login.getCode", mapOf("mobile" to "13900000001")).optInt("code"))
        assertTrue(fails { TestBackend.login("13800000005") }.contains("封禁"))
        assertEquals("账号或密码错误", fails { TestBackend.login("13900000001", "654321") })
        // cancel account: pending time shown, withdrawn once
        TestBackend.login("13900000001")
        get("Login.cancelAccount", "time" to "0", "sign" to "")
        assertTrue(runBlocking { loadCancelDestroyTime() }.getOrThrow().isNotBlank())
        assertTrue(runBlocking { ProfileScreenCancelRequest() }.isSuccess)
        assertTrue(runBlocking { ProfileScreenCancelRequest() }.isFailure)
    }

    /**
     * Location permission is granted and a last-known network fix is set before Place.sync, so the
     * nearby query has coordinates. The two nearby users come back in the asserted order, and the
     * first one's distance is formatted as "1.5km".
     */
    @Test fun profileLocationNearbyAndFollow() {
        val me = TestBackend.register("13900000002")
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 31.22; longitude = 121.48 })
        Place.sync()
        val near = jsonList(get("User.getNearby", "p" to "1", "sex" to "0", "distance" to "5")).map { NearUser.from(it) }
        assertEquals(listOf("晚风", "数羊的人"), near.map { it.nickname })
        assertEquals("1.5km", near[0].distance)
        // avatar upload, fields, then the refreshed user carries them and the file is served back
        val bytes = ByteArray(3000) { it.toByte() }
        val path = Api.upload(bytes, "image/jpeg", "avatar.jpg").getString("path")
        get("User.updateAvatar", "avatar" to path)
        get("User.updateFields", "fields" to """{"user_nickname":"小夜","sex":"2","birthday":"0"}""")
        val fresh = AppUser.from(first("User.getBaseInfo"))
        assertEquals(listOf(path, "小夜", "2"), listOf(fresh.avatar, fresh.nickname, fresh.sex))
        assertTrue(bytes.contentEquals(URL(Api.abs(fresh.avatar)).readBytes()))
        // follow toggles and shows on the other side's fan list
        assertEquals("1", first("User.setAttent", "touid" to "2").str("isattent"))
        TestBackend.login("13800000002")
        assertEquals(me.id to "0", runBlocking { loadPeople("fans") }.first().let { it.id to it.isAttention })
        assertEquals("小夜", fetchUserPmInfo(me.id)!!.str("user_nickname"))
        setBlackRequest(me.id).getOrThrow()
        assertTrue(runBlocking { loadPeople("fans") }.none { it.id == me.id })
    }

    /**
     * thumb holds ';'-joined paths, which Post splits back into a list. The label is created as
     * "#夜跑" and read back without the '#'. addLike toggles: the first call gives islike "1" with
     * likes "1", and the second gives islike "0".
     */
    @Test fun postsLabelsLikesAndComments() {
        val me = TestBackend.register("13900000003")
        val label = first("Dynamic.setDynamicLabel", "name" to "#夜跑").str("labelid")
        get("Dynamic.SetDynamic", "title" to "跑完好睡", "type" to "1", "thumb" to "/uploads/a.jpg;/uploads/b.jpg", "href" to "",
            "video_thumb" to "", "labelid" to label, "sign" to "")
        val post = fetchHomePosts(me.id).single()
        assertEquals(listOf("/uploads/a.jpg", "/uploads/b.jpg"), post.thumbs)
        assertEquals("夜跑", runBlocking { loadLabelPosts(label) }.single().label)
        assertEquals(listOf("1", "1"), first("Dynamic.addLike", "dynamicid" to post.id).let { listOf(it.str("islike"), it.str("likes")) })
        assertEquals("0", first("Dynamic.addLike", "dynamicid" to post.id).str("islike"))
        TestBackend.login("13800000002")
        // A second account comments, then posts a reply that uses the first comment's id as both
        // commentid and parentid. The post's comment count becomes 2 because the reply is counted
        // as well. In the featured list, the reply shows under its parent.
        val c = first("Dynamic.setComment", "dynamicid" to post.id, "touid" to me.id, "content" to "同感", "commentid" to "0", "parentid" to "0")
        get("Dynamic.setComment", "dynamicid" to post.id, "touid" to "2", "content" to "谢谢", "commentid" to c.str("id"), "parentid" to c.str("id"))
        assertEquals(2, loadPost(post.id)!!.comments)
        assertEquals("谢谢", runBlocking { loadFeaturedComments() }.first { it.id == c.str("id") }.replies.single().content)
        assertTrue(label to "夜跑" in runBlocking { loadDynamicLabels() })
        // Only the author may delete a post. After logging back in as the author, the delete
        // succeeds and loadPost returns null.
        assertEquals("只能删除自己的动态", fails { get("Dynamic.del", "dynamicid" to post.id) })
        TestBackend.login("13900000003")
        get("Dynamic.del", "dynamicid" to post.id)
        assertNull(loadPost(post.id))
    }

    /**
     * The new video joins the new series as episode 1. Pointing a video at a series id the backend
     * does not know fails with "合集不存在". Collecting the series makes it appear in loadFollowSeries
     * and sets iscollect on getSeries.
     */
    @Test fun videosSeriesAndFollow() {
        TestBackend.register("13900000004")
        val series = first("Video.createSeries", "title" to "雨夜", "cover" to "", "intro" to "").str("seriesid")
        val v = first("Video.setVideo", "title" to "第1集", "thumb" to "", "href" to "/uploads/v.mp4", "anyway" to "1.8",
            "is_drama" to "1", "series_id" to series, "episode" to "1").str("videoid")
        assertEquals("合集不存在", fails { get("Video.setVideo", "href" to "/uploads/w.mp4", "series_id" to "1") })
        assertEquals("1", first("Video.addSeriesCollect", "seriesid" to series).str("iscollect"))
        assertEquals(listOf(series), runBlocking { loadFollowSeries() }.map { it.str("id") })
        val s = first("Video.getSeries", "seriesid" to series)
        assertEquals(listOf("1", v), listOf(s.getJSONObject("series").str("iscollect"), s.getJSONArray("list").getJSONObject(0).str("id")))
        // A comment made only of a space is refused, so only the first comment counts toward
        // comments = "1". Blocking the video removes it from the type-1 list.
        assertTrue(sendVideoComment(v, "好听").isSuccess && sendVideoComment(v, " ").isFailure)
        assertEquals("1", first("Video.getVideo", "videoid" to v).str("comments"))
        runBlocking { setVideoBlackResult(v) }.getOrThrow()
        assertTrue(jsonList(get("Video.getVideoList", "type" to "1", "p" to "1")).none { it.str("id") == v })
    }

    /**
     * Sends one text chat and one voice chat. The voice message has type "1", an uploaded path and
     * a length of 3, and its content stays "". Dissolving the channel removes it from the channel
     * list.
     */
    @Test fun radioChatVoiceAndCheckinStreak() {
        TestBackend.register("13900000005")
        val ch = first("Radio.createChannel", "name" to "夜聊", "intro" to "", "image" to "").str("channel_id")
        get("Radio.sendChat", "channel_id" to ch, "content" to "晚上好", "type" to "0", "voice" to "", "voice_length" to "0")
        val voice = Api.upload(ByteArray(10) { 1 }, "audio/mp4", "voice-1.m4a").getString("path")
        get("Radio.sendChat", "channel_id" to ch, "content" to "", "type" to "1", "voice" to voice, "voice_length" to "3")
        val msgs = jsonList(get("Radio.getChatList", "channel_id" to ch, "p" to "1")).map { RadioChatMessage.from(it) }
        assertEquals(listOf("晚上好", ""), msgs.map { it.content })
        assertTrue(msgs[1].isVoice && msgs[1].voiceLength == 3)
        assertEquals("1", jsonList(get("Radio.getChannelList", "p" to "1")).first().let { RadioChannel.from(it).online })
        get("Radio.dissolveChannel", "channel_id" to ch)
        assertTrue(jsonList(get("Radio.getChannelList")).none { it.str("id") == ch })
        // six days in a row, then the seventh check-in gives three VIP days
        val start = System.currentTimeMillis()
        try {
            for (d in 6 downTo 1) { Db.clock = { start - d * 86_400_000L }; get("Radio.checkIn") }
            Db.clock = { start }
            val r = first("Radio.checkIn")
            assertEquals(listOf("7", "3"), listOf(r.str("streak"), r.str("reward_vip_days")))
            assertEquals("0", first("Radio.checkIn").str("reward_vip_days"))
            assertEquals(3, AppUser.from(first("User.getBaseInfo")).vipDaysLeft)
        } finally { Db.clock = System::currentTimeMillis }
    }

    /**
     * A muted account's comment fails with a 禁言 message, and SafetyCenter.refresh then exposes the
     * punishment notice. An appeal is accepted once, and a second one is refused while the first
     * is pending. banInfo is queried after Session.clear, so it needs no login.
     */
    @Test fun muteBanAppealAndFeedback() {
        TestBackend.login("13800000004")
        assertTrue(sendVideoComment("3", "hi").exceptionOrNull()!!.message!!.contains("禁言"))
        runBlocking { SafetyCenter.refresh() }
        assertTrue(SafetyCenter.muteText()!!.startsWith("你已被禁言"))
        val p = SafetyCenter.notice!!
        get("Safety.appeal", "punishid" to p.str("id"), "content" to "我会注意")
        assertEquals("申诉正在处理中，请耐心等待", fails { get("Safety.appeal", "punishid" to p.str("id"), "content" to "再申诉") })
        Session.clear()
        assertEquals("发布违规广告", first("Safety.banInfo", "account" to "13800000005").str("reason"))
        assertEquals("该账号未被封禁", fails { get("Safety.banInfo", "account" to "13800000001") })
        TestBackend.login()
        val f = first("Safety.myFeedback", "p" to "1")
        get("Safety.feedbackReply", "feedbackid" to f.str("id"), "content" to "什么时候上线？")
        assertEquals("0", first("Safety.myFeedback", "p" to "1").str("status"))
    }

    /**
     * The second account is registered with the first as inviter, so the first account's reserve
     * reports 1 invite and a total of 20. The ad boost raises the total to 25. A task step
     * succeeds once per day. requestWinAddress fails for this new user and succeeds for the
     * default account.
     */
    @Test fun grabInviteReserveWinAndTask() {
        val a = TestBackend.register("13900000006")
        TestBackend.register("13900000007", inviter = a.id)
        TestBackend.login("13900000006")
        val packet = runBlocking { grabReserve("1") }.getOrThrow()!!
        assertEquals(GrabBoost(packet.getJSONObject("boost")).let { listOf(it.invites, it.total) }, listOf(1, 20))
        assertEquals("你已预约过该商品", runBlocking { grabReserve("1") }.exceptionOrNull()!!.message)
        assertEquals(25, GrabBoost(first("Grab.adBoost")).total)
        val task = JSONObject().put("id", "1")
        assertEquals("2", runBlocking { doTaskStep(task, "copy") }.getOrThrow()!!.str("chances"))
        assertEquals("今日已完成该任务", runBlocking { doTaskStep(task, "copy") }.exceptionOrNull()!!.message)
        val name = androidx.compose.runtime.mutableStateOf("晚风"); val phone = androidx.compose.runtime.mutableStateOf("13800000001")
        assertTrue(requestWinAddress("1", "上海市", name, phone).isFailure)
        TestBackend.login()
        assertEquals("1", requestWinAddress("1", "上海市", name, phone).getOrThrow().getJSONObject(0).str("has_address"))
    }

    /**
     * The first saved address becomes the default. Passing an AddressRow with that id updates the
     * row instead of adding one, and leaving out name fails. The two order flavours return
     * different payload fields, the "free" plan is refused, and creating orders alone does not
     * make the user VIP.
     */
    @Test fun addressesAndUnpaidOrders() {
        TestBackend.register("13900000008")
        val p = mapOf("name" to "晚风", "phone" to "13800000001", "province" to "上海市", "city" to "", "district" to "", "detail" to "1号")
        val a = saveAddressRequest(null, p).getOrThrow().getJSONObject(0)
        assertEquals("1", a.str("is_default"))
        val row = AddressRow(a.str("id"), "", "", "", "", "", "", "1")
        assertEquals("2号", saveAddressRequest(row, p + ("detail" to "2号")).getOrThrow().getJSONObject(0).str("detail"))
        assertTrue(saveAddressRequest(null, p - "name").isFailure)
        assertTrue(runBlocking { createOrder(false, "month") }.getOrThrow().str("order_string").isNotBlank())
        assertEquals("Sign=WXPay", runBlocking { createOrder(true, "year") }.getOrThrow().str("package"))
        assertTrue(runBlocking { createOrder(true, "free") }.isFailure)
        assertTrue(!AppUser.from(first("User.getBaseInfo")).isVip)
    }

    /**
     * The ambient sound's file must start with the RIFF header. Place coordinates are set before
     * loadWeather because it returns null without them. The hourly list is capped at 24 entries.
     */
    @Test fun homeVersionProfileExtraAndWeather() = runBlocking {
        TestBackend.login()
        Backdrop.load()
        assertEquals(listOf("DFD3CC", "1"), listOf(Backdrop.color, Backdrop.ballProduct))
        AppUpdate.check(ApplicationProvider.getApplicationContext())
        assertNull(AppUpdate.info)
        assertTrue(fetchProfileExtra("1")!!.str("bg").isNotBlank())
        val sound = AmbientItem.from(first("Radio.getAmbientSounds"))
        assertEquals("RIFF", String(URL(Api.abs(sound.audioUrl)).readBytes(), 0, 4))
        Place.lat = "31.2"; Place.lng = "121.5"
        val w = loadWeather()!!
        assertTrue(w.temperature.endsWith("°") && w.hourly.isNotEmpty() && w.hourly.size <= 24)
    }
}
