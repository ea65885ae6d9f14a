/*
 * Runs the video tab and its comments screen against the test backend under Robolectric. showFeed
 * composes VideoScreen inside a small NavHost with the chat and clip routes a forwarded clip leads
 * to, and the side-screen callbacks record their route in opened. Helpers poll while advancing the
 * main looper, and shown() matches only nodes that are actually displayed, since hidden feed items
 * can carry the same texts. Tests switch sign-in with login() and logout() and seed clips and
 * comments directly through Api before or while the screen is shown.
 */
package com.nortetix.sleep

import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.click
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.test.StandardTestDispatcher

/** Video tab jobs 29-33 on the backend stand-in: VideoScreen and the comments sheet as the NavHost shows them. */
@RunWith(RobolectricTestRunner::class)
class VideoFeedTest {
    /**
     * The lower order makes this the outer rule, wrapping the compose rule's setup and teardown.
     */
    @get:Rule(order = 0) val idleAfter = IdleMainLooperAfter()
    /**
     * Effects run on a StandardTestDispatcher, so they advance only when the helpers below idle
     * the looper or wait.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createComposeRule(StandardTestDispatcher())
    /**
     * Last route passed to the comments or user callback.
     */
    private var opened = ""
    /**
     * Assigned during composition, so it is usable only after showFeed has set content.
     */
    private lateinit var nav: NavHostController

    private fun login() { AppState.user = TestBackend.login() }
    /**
     * init runs first so Session exists before it is cleared.
     */
    private fun logout() { TestBackend.init(); Session.clear(); AppState.user = null }

    /** Publishes an 8 s clip (the stand-in's white noise) as the logged-in user; new clips lead the 推荐 list. */
    private fun publish(title: String): SleepClip = SleepClip.from(Api.get("Video.setVideo", mapOf("title" to title,
        "thumb" to "", "href" to "/media/white.wav", "anyway" to "1.8", "is_drama" to "0", "series_id" to "0", "episode" to "0")).getJSONObject(0))

    /**
     * Returns the first match that passes assertIsDisplayed, or null if none is on screen.
     */
    private fun shown(t: String, desc: Boolean = false): SemanticsNodeInteraction? {
        val all = if (desc) rule.onAllNodesWithContentDescription(t) else rule.onAllNodesWithText(t)
        return (0 until all.fetchSemanticsNodes().size).map { all[it] }.firstOrNull { runCatching { it.assertIsDisplayed() }.isSuccess }
    }

    /**
     * Each poll advances the main looper by 300 ms so playback and delayed tasks move on; it fails
     * after 20 seconds.
     */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); cond() }
    private fun waitShown(t: String) = waitFor { shown(t) != null }
    /**
     * Clears the toast first so a following toast() waits for a toast caused by this tap.
     */
    private fun tap(t: String, desc: Boolean = false) { AppState.toast = null; waitFor { shown(t, desc) != null }; shown(t, desc)!!.performClick() }
    private fun toast(t: String) = waitFor { AppState.toast == t }

    /** Shows the tab as the NavHost does, with the chat and clip routes a forwarded clip leads to; clips loop unless [autoNext] (the user's 连播 setting). */
    private fun showFeed(first: String, autoNext: Boolean = false) {
        // Set before composition so the feed reads it when it starts.
        Session.videoAutoNext = autoNext
        rule.setContent {
            nav = rememberNavController()
            CompositionLocalProvider(LocalNav provides nav) {
                NavHost(nav, "video") {
                    // The comments and user callbacks only record their route in opened.
                    composable("video") { VideoScreen({}, { opened = "comments/$it" }, { _, _ -> }, { opened = "user/$it" }, {}) }
                    composable("chat/{uid}/{name}") { ChatScreen(arg("uid", it), arg("name", it), {}, {}) }
                    // An empty destination that exists only so a clip link can navigate.
                    composable("clip/{id}") {}
                }
            }
        }
        waitShown(first)
    }

    @Test fun feedPagesPausesRefreshesAndPlaysOn() {
        logout()
        // The first page as an anonymous user sees it.
        val rec = VideoApi.list(1, 0)
        showFeed(rec[0].title, autoNext = true)
        // pull down on the first video reloads the list: a clip published meanwhile comes first
        login(); val fresh = publish("晚风与海浪"); logout()
        rule.onRoot().performTouchInput { swipeDown() }
        waitShown(fresh.title)
        // it plays to its end and the feed moves on by itself (Session.videoAutoNext is on by default)
        waitShown(rec[0].title)
        // Dragging from 80% to 20% of the height moves to the next video.
        rule.onRoot().performTouchInput { swipeUp(bottom * .8f, bottom * .2f) }
        waitShown(rec[1].title)
        // A tap on the video pauses it, which shows the play control.
        rule.onRoot().performTouchInput { click(center) }
        waitFor { shown("播放", desc = true) != null }
        tap("合集")
        // The series list shows the first deduplicated series from list(1, 1).
        waitShown(VideoApi.dedupSeries(VideoApi.list(1, 1))[0].title)
    }

    /** The count or word under a side button of the video on screen. */
    private fun label(desc: String) = shown(desc, true)?.fetchSemanticsNode()?.config?.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString()

    @Test fun likeFavouriteAndForward() {
        logout()
        val first = VideoApi.list(1, 0)[0]
        showFeed(first.title)
        tap("收藏", desc = true); toast("请先登录")
        // Signed out, like and favourite only ask the user to sign in.
        tap("点赞", desc = true); toast("请先登录")
        login()
        tap("点赞", desc = true)
        // The like count shown under the button rises by one.
        waitFor { label("点赞") == "${first.likes + 1}" }
        tap("收藏", desc = true); toast("已收藏")
        assertEquals("已收藏", label("收藏"))
        tap("收藏", desc = true); toast("已取消收藏")
        tap("点赞", desc = true)
        // Unliking restores the original count, or shows the word itself when the count is 0.
        waitFor { label("点赞") == (if (first.likes > 0) "${first.likes}" else "点赞") }
        // 分享 forwards the clip to a chat, where it shows as a video card that opens the clip
        Im.setup(Session.app); AppState.onLogin(AppState.user!!, JSONObject(Session.userJson())); runBlocking { Im.send("2", "在吗") }
        tap("分享", desc = true); waitShown("转发给好友")
        tap("失眠的猫"); toast("已转发")
        // Navigation must run on the UI thread.
        rule.runOnIdle { nav.navigate("chat/2/失眠的猫") }
        tap("视频")
        waitFor { nav.currentDestination?.route == "clip/{id}" }
        // The card opens the clip route with the forwarded clip's id.
        assertEquals(first.id, nav.currentBackStackEntry?.arguments?.getString("id"))
    }

    @Test fun followAuthorThenSwipeToTheirPage() {
        logout()
        val first = VideoApi.list(1, 0)[0]
        // Signs in as a user other than the clip's author so the follow button applies.
        AppState.user = TestBackend.login(if (first.uid == "2") "13800000003" else "13800000002")
        // Calls follow only when the author is already followed, so the feed opens with the 关注
        // button shown.
        if (VideoApi.list(1, 0)[0].isfollow == "1") CommunityApi.follow(first.uid)
        showFeed(first.title)
        tap("关注", desc = true); toast("已关注")
        // Once followed, the follow button leaves the video.
        waitFor { shown("关注", desc = true) == null }
        rule.onRoot().performTouchInput { swipeLeft() }
        // A left swipe on the video opens the author's page through the user callback.
        waitFor { opened == "user/${first.uid}" }
    }

    @Test fun commentsListAndPost() {
        login()
        val clip = publish("雨夜读书")
        // Seeds one comment so the screen starts at a count of 1.
        Api.get("Video.setComment", mapOf("videoid" to clip.id, "touid" to "0", "commentid" to "0", "parentid" to "0", "content" to "好安静"))
        var asked = false
        // The lambda records that the screen asked for sign-in.
        rule.setContent { VideoCommentsScreen(clip.id) { asked = true } }
        waitShown("好安静"); waitShown("1 条评论")
        rule.onNodeWithText("说点什么…").performTextInput("晚安")
        tap("发送"); toast("评论成功")
        waitShown("晚安"); waitShown("2 条评论")
        logout()
        rule.onNodeWithText("说点什么…").performTextInput("再见")
        tap("发送")
        // Signed out, sending does not post; the screen calls the sign-in lambda instead.
        waitFor { asked }
    }

    @Test fun menuReportsSavesAndHides() {
        login()
        val clip = publish("林间鸟鸣")
        val rec = VideoApi.list(1, 0)
        showFeed(rec[0].title)
        // Swipes up once per position before the published clip, bringing it on screen.
        repeat(rec.indexOfFirst { it.id == clip.id }) { rule.onRoot().performTouchInput { swipeUp(bottom * .8f, bottom * .2f) }; rule.waitForIdle() }
        waitShown(clip.title)
        // a finger held still past the 450 ms long press opens the menu before it lifts
        val press = { rule.onRoot().performTouchInput { down(center) }; rule.mainClock.advanceTimeBy(600); waitShown("举报"); rule.onAllNodes(isRoot()).onFirst().performTouchInput { up() } }
        press(); tap("举报"); tap("垃圾广告"); toast("已提交举报")
        press(); tap("保存到相册"); toast("已保存到相册")
        press(); tap("不感兴趣"); toast("将减少类似内容")
        waitFor { shown(clip.title) == null }
        // After 不感兴趣 the clip is gone from the first page the backend returns, not only from the
        // screen.
        assertEquals(false, VideoApi.list(1, 0).any { it.id == clip.id })
    }
}
