/*
 * Exercises the grab flow end to end: the floating ball that opens GrabPage, reserving a product,
 * the ad and invite boosts, copying the share text, the task list, and win records with their
 * address form. It also calls the suspend helpers behind those screens directly. UI tests register
 * a fresh user and boot AppState, wrap the screen in a LocalNav, and wait by pushing snapshot
 * writes and running the main looper. Around every test, a global write observer posts apply
 * notifications to the main looper and is disposed afterwards. refusalsAndFailures passes plain
 * mutableStateOf holders and reads them as soon as each helper returns.
 */
package com.nortetix.sleep

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.nortetix.backend.Db
import com.nortetix.backend.Win
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 63-68 through the grab screens on the backend, GDT and clipboard stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")   // tall enough that no step scrolls: a scroll waits on the standard dispatcher
class GrabAreaTest {
    /**
     * Order 0 keeps the looper drain outside the compose rule, so it runs after the compose rule's
     * teardown.
     */
    @get:Rule(order = 0) val idleAfter = IdleMainLooperAfter()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /**
     * Screens that read LocalNav.current need a provider. A NavHost built inside content uses its
     * own controller.
     */
    private fun show(content: @Composable () -> Unit) =
        rule.setContent { CompositionLocalProvider(LocalNav provides rememberNavController()) { content() } }
    private fun waitText(t: String) = rule.waitUntil(30_000) {
        applyWritesAndRunLooper()
        rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * runCatching swallows the timeout, so a failure is reported by assertEquals with the toast
     * that actually showed.
     */
    private fun waitToast(t: String) { runCatching { rule.waitUntil(30_000) { AppState.toast == t } }; assertEquals(t, AppState.toast) }
    private fun tap(t: String) = rule.onNodeWithText(t).performClick()
    /**
     * Registers the number, then boots AppState so that it picks up the session the registration
     * left behind.
     */
    private fun user(mobile: String) = TestBackend.register(mobile).also { AppState.boot() }

    @Test fun ballOpensAreaReservesIntoRedPacketAndAdBoosts() {   // 64, 65, 66
        TestBackend.init(); Session.clear()
        GrabEntry.open("1")
        // While logged out, opening the entry only sets the login toast and leaves
        // GrabEntry.request null.
        assertEquals("请先登录", AppState.toast); assertNull(GrabEntry.request)
        user("13900000064"); Backdrop.load()
        lateinit var nav: NavHostController
        show {
            nav = rememberNavController()
            NavHost(nav, "grab") {
                // While GrabEntry.request is null the ball is shown, and its callback passes the
                // product to GrabEntry.open. With a request set, GrabPage shows instead and its
                // records callback navigates to "wins".
                composable("grab") { GrabEntry.request.let { if (it == null) PromoFloatBall(true) { p -> GrabEntry.open(p) } else GrabPage({ nav.navigate("wins") }, it) } }
                composable("wins") {}
            }
        }
        rule.onNodeWithContentDescription("活动").performClick()
        waitText("立即预约"); tap("立即预约")
        waitText("预约成功")
        rule.onNodeWithText("当前胜率（上限 90%）").assertExists()
        rule.onNodeWithText("第 1 档邀请 0/3，每位好友 +10%（已邀请 0 位）").assertExists()
        // Base 10% plus one ad's 5% gives 15%, and the daily ad count goes from 3 to 2, as the
        // next waits and the breakdown text check.
        tap("看广告 +5%（今日剩 3 次）")
        waitText("15%"); waitText("今日剩 2 次")
        assertEquals("胜率已提升", AppState.toast)
        rule.onNodeWithText("基础 10% · 广告 +5% · 邀请 +0%").assertExists()
        // back from 领取记录 the ball's product sheet, closed by the reservation, stays closed
        tap("知道了"); tap("领取记录")
        // 本期好礼 disappearing is the sign that the wins destination has replaced the page.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("本期好礼").fetchSemanticsNodes().isEmpty() }
        rule.runOnIdle { nav.popBackStack() }
        waitText("本期好礼")
        // After returning, the product sheet that the reservation closed must not have come back.
        assertTrue(rule.onAllNodesWithText("商品详情").fetchSemanticsNodes().isEmpty())
    }

    @Test fun inviteCopyOpenAppAndTaskStep() {   // 67, 68
        val u = user("13900000067")
        val ctx = rule.activity
        show { GrabPage({}) }
        waitText("预约机会 1 次"); tap("邀请好友")
        // The invite code shown is the user's own id.
        waitText("邀请码 ${u.id}"); tap("复制文案")
        waitToast("文案已复制，今日机会 +1")
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // The clipboard must hold exactly what GrabShare.text("") builds.
        assertEquals(GrabShare.text(""), clip.toString())
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("微信") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }   // copy reward reload done
        // Under Robolectric no app handles the 微信 launch, so the page falls back to this toast.
        tap("微信"); waitToast("没有找到这个应用，可以粘贴到其他平台")
        tap("完成")
        // One chance at the start plus one for copying the text makes 2.
        waitText("预约机会 2 次")
        rule.onAllNodesWithText("去完成")[0].performClick()
        // The first 去完成 task adds one more chance and then shows as 已完成.
        waitToast("任务完成，预约机会 +1"); waitText("已完成")
    }

    @Test fun winRecordsAndAddress() {   // 63
        val u = user("13900000063")
        // The record is written straight into Db under its lock. It takes the id from
        // Db.next("win"), belongs to the new user and uses item 2.
        synchronized(Db) { Db.next("win").let { Db.wins[it] = Win(it, u.id.toInt(), 2, System.currentTimeMillis()) } }
        show { WinsScreen() }
        // A new record starts without an address.
        waitText("真丝眼罩"); rule.onNodeWithText("未填写地址").assertExists()
        tap("填写地址"); waitText("收货人")
        // Fills the form's three text fields in screen order: recipient, phone, address.
        listOf("李雷", "13900000063", "北京市朝阳区1号").forEachIndexed { i, s -> rule.onAllNodes(hasSetTextAction())[i].performTextInput(s) }
        tap("保存"); waitToast("地址已保存")
        // The saved address is shown as the three values joined by single spaces.
        waitText("李雷 13900000063 北京市朝阳区1号")
    }

    private var applier: ObserverHandle? = null
    // A test that wrote Compose state without running the main looper can leave Compose's own apply
    // notifier stalled for the rest of the JVM; apply global writes here so the rule can reach idle.
    @Before fun applyGlobalWrites() {
        val main = Handler(Looper.getMainLooper())
        Snapshot.sendApplyNotifications()
        // Sends once for writes left pending by earlier tests, then posts another send to the main
        // looper after every global write, wherever that write came from.
        applier = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
    }
    /**
     * Disposing keeps the observer from posting into the next test's looper.
     */
    @After fun stopApplying() { applier?.dispose() }
    @Test fun noWinsShowsEmptyState() {
        user("13900000062")
        show { WinsScreen() }
        waitText("还没有领取记录")
    }

    /**
     * Inside runBlocking, `this` is the CoroutineScope that reserveGrabAndRefresh receives.
     */
    @Test fun refusalsAndFailures() = runBlocking {
        user("13900000065")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // one ad at a time: while an ad is up, another boost changes nothing and frees the button
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(RewardVideoADListener::class.java)) { _, _, _ -> null }
        // With an ad already in RewardAds.current, the boost call below must leave the rate and
        // the count alone.
        RewardAds.current = RewardVideoAD(activity, "", listener as RewardVideoADListener)
        val rate = mutableStateOf(10); val left = mutableStateOf(3); val adBusy = mutableStateOf(true)
        grabRedPacketAdReward(activity, GrabBoost(null), rate, left, adBusy)
        // Clears the ad so that later calls see none showing.
        RewardAds.current = null
        // The rate stays 10 and the count stays 3, and only the busy flag is reset.
        assertEquals(listOf(10, 3, false), listOf(rate.value, left.value, adBusy.value))
        // reserving twice: the red packet opens once, then the refusal is shown and the section reloaded
        val info = mutableStateOf<JSONObject?>(null); val packet = mutableStateOf<Pair<JSONObject, GrabBoost>?>(null)
        val fail = mutableStateOf(""); val busy = mutableStateOf(true)
        val p = JSONObject().put("id", "1")
        reserveGrabAndRefresh(p, GrabBoost(null), this, packet, info, fail, busy)
        // The first reservation opens the red packet, whose boost total is 10.
        assertEquals(10, packet.value!!.second.total)
        // Clearing the packet lets the second call show that it does not open one again.
        packet.value = null
        reserveGrabAndRefresh(p, GrabBoost(null), this, packet, info, fail, busy)
        assertEquals(listOf("你已预约过该商品", null, false), listOf(fail.value, packet.value, busy.value))
        // The reloaded section marks product "1" as reserved.
        assertEquals("1", info.value!!.getJSONArray("products").jsonList().first { it.str("id") == "1" }.str("reserved"))
        // a product that does not exist closes its sheet
        var closed = false
        loadGrabProduct("999", mutableStateOf(null)) { closed = true }
        assertEquals(true, closed)
        // someone else's win record: 保存失败, the form stays open
        closed = false
        val saving = mutableStateOf(true)
        // Win record "1" belongs to another user, so the save is refused.
        saveGrabAddress("1", "上海市", mutableStateOf("韩梅梅"), mutableStateOf("13900000065"), {}, { closed = true }, saving)
        assertEquals("保存失败", AppState.toast)
        // The form stays open and the saving flag is reset.
        assertFalse(closed || saving.value)
    }
}
