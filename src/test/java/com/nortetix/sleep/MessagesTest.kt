/*
 * Tests the message tab, notifications, chat, customer service and feedback, using a MediaRecorder
 * shadow that writes 64 bytes to the output file on stop, so a recorded voice message has data to
 * send. Each test creates its users, signs in through Im setup, AppState.onLogin and
 * SafetyCenter.refresh, and shows a screen through routed. That NavHost adds empty destinations
 * for the routes the screens navigate to, and a real ChatScreen for chat/{uid}/{name}. Calling
 * signIn again in the middle of a test lets a peer send messages into a chat that is already open.
 * Waits advance the clock so that queued effects run.
 */
package com.nortetix.sleep

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.nortetix.backend.Db
import com.nortetix.backend.Win
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** The microphone: what was "recorded" lands in the output file when recording stops. */
@Implements(MediaRecorder::class)
class Mic : ShadowMediaRecorder() {
    /**
     * The bytes are 0 to 63, written after the shadow's own stop, to the path the recorder was
     * given.
     */
    @Implementation override fun stop() { super.stop(); File(outputPath).writeBytes(ByteArray(64) { it.toByte() }) }
}

/** Jobs 50-54 on the backend and IM stand-ins: message tab, notifications, chat, customer service, feedback. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Mic::class])
class MessagesTest {
    @get:Rule(order = 0) val idleAfter = IdleMainLooperAfter()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /**
     * Falls back to login when register throws, so a number that already exists still yields its
     * user.
     */
    private fun user(mobile: String) = runCatching { TestBackend.register(mobile) }.getOrElse { TestBackend.login(mobile) }
    private fun signIn(mobile: String): AppUser {
        val u = TestBackend.login(mobile)
        Im.setup(Session.app)
        AppState.onLogin(u, JSONObject(Session.userJson()))
        runBlocking { SafetyCenter.refresh() } // as the shell does on every sign-in
        return u
    }
    private fun has(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * With shown = false it waits for the text to disappear.
     */
    private fun waitText(t: String, shown: Boolean = true) = rule.waitUntil(30_000) { has(t) == shown }
    private fun waitToast(t: String) = rule.waitUntil(30_000) { AppState.toast == t }
    // the chat's field and send button show once queued effects have run (a navigation, the typed text)
    private fun typeAndSend(t: String) {
        rule.waitUntil(30_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput(t)
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("发送").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("发送")[0].performClick()
    }
    /**
     * The finger stays down for ms real milliseconds. The release is looked up by the pressed
     * label 松开 发送, and a non-zero dy moves the finger first; a negative dy drags it upward.
     */
    private fun hold(t: String, ms: Long, dy: Float = 0f) {
        rule.onNodeWithText(t).performTouchInput { down(center) }
        Thread.sleep(ms)
        rule.onNodeWithText("松开 发送").performTouchInput { if (dy != 0f) moveBy(androidx.compose.ui.geometry.Offset(0f, dy)); up() }
        rule.waitForIdle()
    }
    /**
     * Uses the first node with that text, or failing that the first node with that content
     * description, since for example a voice bubble is found only by its description.
     */
    private fun longPress(t: String) = (rule.onAllNodesWithText(t).fetchSemanticsNodes().firstOrNull()?.let { rule.onAllNodesWithText(t)[0] }
        ?: rule.onAllNodesWithContentDescription(t)[0]).performTouchInput { longClick() }

    /**
     * route is the start destination. The empty destinations let the screens' navigate calls
     * succeed, and the real chat screen opens a card's post through "post/$id".
     */
    private fun routed(route: String, page: @Composable () -> Unit): () -> NavHostController {
        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            CompositionLocalProvider(LocalNav provides nav) {
                NavHost(nav, route) {
                    composable(route) { page() }
                    listOf("login", "wins", "feedback", "post/{id}", "comments/{id}", "clip/{id}").forEach { composable(it) {} }
                    composable("chat/{uid}/{name}") { ChatScreen(arg("uid", it), arg("name", it), { id -> nav.navigate("post/$id") }, {}) }
                }
            }
        }
        return { nav }
    }

    @Test fun conversationListNamesUnreadAndSwipeDelete() {
        val a = user("13900005001"); val b = user("13900005002")
        // b sends 在吗 to a, and then a signs in to read it.
        signIn("13900005002"); runBlocking { Im.send(a.id, "在吗") }
        signIn("13900005001")
        var chat = ""; var service = false
        routed("message") { MessageScreen({}, { id, n -> chat = "$id/$n" }, { service = true }, {}, {}, {}) }
        waitText("星友${b.id}")
        // Exactly one message is unread, and two nodes show the text "1".
        assertEquals(1, Im.totalUnread)
        assertEquals(2, rule.onAllNodesWithText("1").fetchSemanticsNodes().size)
        rule.onNodeWithText("客服").performClick()
        rule.onNodeWithText("在吗").performClick()
        // Tapping the row passes b's id with the display name 星友<id>, and 客服 sets the service
        // flag.
        assertEquals("${b.id}/星友${b.id}" to true, chat to service)
        // Swiping left reveals the 删除 button.
        rule.onNodeWithText("在吗").performTouchInput { swipeLeft() }
        rule.onNodeWithText("删除").performClick()
        waitText("在吗", false)
        assertTrue(Im.conversations.none { it.id == b.id })
        runBlocking { Im.send("administrator", "会员没到账") }
        // A message from the administrator account lists that conversation under the name 近屿客服.
        waitText("近屿客服") // the customer-service account by its name, not its id
    }

    @Test fun notificationsOpenPostFillWinAddressAndDelete() {
        val x = user("13900005101"); user("13900005102")
        TestBackend.login("13900005101")
        // x posts, and the id comes from the first object in the array that comes back.
        val post = Api.get("Dynamic.SetDynamic", mapOf("title" to "今晚失眠", "type" to "0")).getJSONObject(0).str("id")
        TestBackend.login("13900005102")
        // b follows x and comments on the post, giving x two notifications.
        Api.get("User.setAttent", mapOf("touid" to x.id))
        Api.get("Dynamic.setComment", mapOf("dynamicid" to post, "content" to "我也是"))
        // A win for x with no address yet, which shows as not shipped and asks for an address.
        val win = synchronized(Db) { Db.next("win").also { Db.wins[it] = Win(it, x.id.toInt(), 1, System.currentTimeMillis()) } }
        signIn("13900005101")
        var opened = ""
        routed("message") { MessageScreen({}, { _, _ -> }, {}, {}, { opened = it }, {}) }
        rule.onNodeWithText("通知").performClick()
        waitText("关注了你")
        assertTrue(has("平台未发货"))
        rule.onNodeWithText("我也是").performClick()
        assertEquals(post, opened)
        rule.onNodeWithText("请填写收货地址", substring = true).performClick()
        rule.onAllNodes(hasSetTextAction()).apply { get(0).performTextInput("小林"); get(1).performTextInput("13900005101"); get(2).performTextInput("上海市长宁区 1 号") }
        rule.onNodeWithText("保存").performClick()
        waitToast("地址已保存")
        // The address is stored on the win record as the three fields joined by spaces.
        assertEquals("小林 13900005101 上海市长宁区 1 号", Db.wins[win]!!.address)
        longPress("关注了你"); rule.onNodeWithText("删除通知").performClick()
        waitText("关注了你", false)
        // Gone on the server as well: deleting it again fails and the row that failed stays.
        Api.get("User.delNotify", mapOf("id" to "c" + Db.comments.keys.last()))
        longPress("我也是"); rule.onNodeWithText("删除通知").performClick()
        waitToast("删除失败，请稍后再试")
        assertTrue(has("我也是"))
    }

    @Test fun chatTextImageVoiceLocationReplyRevokeDeleteAndCard() {
        val p = user("13900005201"); val me = user("13900005202")
        // Granting both permissions up front lets recording and location proceed without a prompt.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION)
        Place.lng = "121.47"; Place.lat = "31.23"
        signIn("13900005202")
        // The start page is empty, and the test navigates straight to the chat with p.
        val nav = routed("home") {}
        rule.runOnIdle { nav().navigate("chat/${p.id}/月亮") }
        for (t in listOf("晚安", "好梦")) typeAndSend(t)
        waitText("好梦")
        rule.onAllNodesWithContentDescription("更多")[0].performClick(); rule.onNodeWithText("相册").performClick()
        val pic = File(rule.activity.cacheDir, "pic.jpg").apply { writeBytes(ByteArray(32)) }
        // Answers the gallery intent with a file Uri for the picture written just before.
        shadowOf(rule.activity).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pic))) }
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("[图片]").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("更多")[0].performClick(); rule.onNodeWithText("位置").performClick()
        waitText("我的位置")
        rule.onAllNodesWithContentDescription("语音")[0].performClick()
        // Holding for 1100 ms counts as a voice message, unlike the 0 ms hold in
        // voiceRulesAndMutedSender.
        hold("按住 说话", 1100)
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("[语音]").fetchSemanticsNodes().isNotEmpty() }
        // Two texts, then an image, a location and a voice message, in the order they were sent.
        assertEquals(listOf("text", "text", "image", "location", "sound"), runBlocking { Im.history(p.id) }.map { it.kind })
        // The peer answers with a text and a post card while this chat is open.
        signIn("13900005201"); runBlocking { Im.send(me.id, "我也睡不着"); Im.sendCard(me.id, ShareCard("dynamic", "3", "晚安，星友们", "")) }
        signIn("13900005202")
        waitText("我也睡不着")
        longPress("[语音]"); rule.onNodeWithText("撤回").performClick()
        waitText("你撤回了一条消息")
        longPress("我也睡不着"); rule.onNodeWithText("删除").performClick()
        waitText("我也睡不着", false)
        rule.onNodeWithText("晚安，星友们").performClick()
        // Tapping the card navigates to the post route.
        assertEquals("post/{id}", nav().currentDestination?.route)
    }

    @Test fun voiceRulesAndMutedSender() {
        val p = user("13900005301")
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // This seed account is muted: sending shows SafetyCenter.muteText() as the toast.
        signIn("13800000004")
        routed("chat") { ChatScreen(p.id, "p", {}, {}) }
        typeAndSend("在吗")
        assertEquals(SafetyCenter.muteText(), AppState.toast)
        rule.onAllNodesWithContentDescription("语音")[0].performClick()
        // A 0 ms hold is too short, and a hold dragged 600 px upward is cancelled.
        hold("按住 说话", 0); waitToast("说话时间太短")
        hold("按住 说话", 300, -600f); waitToast("已取消")
        AppState.toast = null
        hold("按住 说话", 1100)
        // Even a long enough hold leaves no toast and puts nothing in the history while muted.
        assertEquals(null to emptyList<ImLine>(), AppState.toast to runBlocking { Im.history(p.id) })
        // Clears the muted state so it does not carry over into later tests.
        SafetyCenter.active = emptyList()
    }

    @Test fun customerServiceOpensChatWithAdministrator() {
        user("13900005401"); signIn("13900005401")
        // The service screen opens a chat with the administrator account under the name 近屿客服.
        val nav = routed("service") { val n = LocalNav.current; CustomerServiceScreen { n.navigate("chat/administrator/近屿客服") } }
        rule.onNodeWithText("联系在线客服").performClick()
        assertEquals("chat/{uid}/{name}", nav().currentDestination?.route)
        typeAndSend("会员没到账")
        waitText("会员没到账")
        assertEquals("会员没到账", Im.conversations.single { it.id == "administrator" }.last)
    }

    @Test fun feedbackSendNewAndFollowUpOnAReply() {
        signIn("13800000001")
        routed("sheet") { SheetFrame { FeedbackScreen() } }
        rule.onNodeWithText("问题反馈").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("语音发不出去")
        rule.onNodeWithText("提交").performClick()
        waitToast("反馈已提交，我们会尽快处理")
        waitText("语音发不出去")
        // The account already has an earlier feedback item that has been replied to.
        assertTrue(has("待处理") && has("已回复"))
        rule.onNodeWithText("继续追问").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("什么时候上线")
        rule.onNodeWithText("发送").performClick()
        waitToast("已发送")
        waitText("追问：什么时候上线")
        // After the follow-up no 已回复 is shown, and the list holds both a problem report and a
        // suggestion.
        assertTrue(!has("已回复") && Api.get("Safety.myFeedback").jsonList().map { it.str("type_name") }.containsAll(listOf("问题反馈", "功能建议")))
    }
}
