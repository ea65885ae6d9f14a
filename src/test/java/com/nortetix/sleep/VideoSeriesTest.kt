/*
 * Drives the video series, series player, single clip, followed-series and my-videos screens under
 * Robolectric against the in-process backend, after logging in through TestBackend. The helpers
 * follow one pattern. waitFor polls a condition while idling the paused main looper in 300 ms
 * steps. shown then finds the first displayed node with a text or content description, and tap or
 * hold act on it. tap and hold clear AppState.toast before acting, so toast() only matches a
 * message raised afterwards. Navigation callbacks write into the opened field, and routed hosts
 * the screens in a NavHost so the tests can follow real route changes.
 */
package com.nortetix.sleep

import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Video jobs 34-38 on the backend stand-in: series page, series player, single clip, my series, my videos. */
@RunWith(RobolectricTestRunner::class)
class VideoSeriesTest {
    /**
     * Order 0 makes this the outermost rule, so its after-test step runs only once the compose
     * rule inside it has torn down.
     */
    @get:Rule(order = 0) val idleAfter = IdleMainLooperAfter()
    /**
     * The effect context passed here is a StandardTestDispatcher, an overload that needs the
     * experimental opt-in; coroutines launched from composition queue on it until idling or the
     * test clock runs them.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createComposeRule(StandardTestDispatcher())
    /**
     * Set by navigation callbacks ("vip", "series/<id>", "comments/<id>") and polled by the tests
     * in place of real destinations.
     */
    private var opened = ""

    private fun login(mobile: String = "13800000001") { AppState.user = TestBackend.login(mobile) }
    /**
     * Returns the first node that passes assertIsDisplayed, matching text t, or content
     * description t when desc is true. runCatching turns a failed assertion into a skip, so a
     * hidden node with the same text is passed over, and null means none is on screen.
     */
    private fun shown(t: String, desc: Boolean = false): SemanticsNodeInteraction? {
        val all = if (desc) rule.onAllNodesWithContentDescription(t) else rule.onAllNodesWithText(t)
        return (0 until all.fetchSemanticsNodes().size).map { all[it] }.firstOrNull { runCatching { it.assertIsDisplayed() }.isSuccess }
    }
    /**
     * Each poll advances the paused Robolectric main looper by 300 ms so posted and delayed work
     * runs, then checks cond; waitUntil throws if cond stays false for 30 000 ms.
     */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); cond() }
    private fun waitShown(t: String, desc: Boolean = false) = waitFor { shown(t, desc) != null }
    /**
     * The toast is cleared first so a later toast() waits for a message this tap raises, not one
     * left over; the !! follows a wait that has just seen the node.
     */
    private fun tap(t: String, desc: Boolean = false) { AppState.toast = null; waitShown(t, desc); shown(t, desc)!!.performClick() }
    private fun hold(t: String) { AppState.toast = null; waitShown(t); shown(t)!!.performTouchInput { longClick() } }
    private fun toast(t: String) = waitFor { AppState.toast == t }

    /** [start] under a NavHost with the app's routes series/{id}, seriesplay/{sid}/{vid} and list/series (我的追剧). */
    private fun routed(start: @Composable () -> Unit): NavHostController {
        // Assigned inside the composition, so it is read only after setContent has composed the
        // content.
        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            CompositionLocalProvider(LocalNav provides nav) {
                NavHost(nav, "start") {
                    composable("start") { start() }
                    // The trailing callback stands for opening the VIP page and only records
                    // "vip".
                    composable("series/{id}") { SeriesScreen(arg("id", it)) { opened = "vip" } }
                    composable("seriesplay/{sid}/{vid}") { p -> SeriesPlayerScreen(arg("sid", p), arg("vid", p)) }
                    // The callback receives the picked series id; picking series 1 records
                    // "series/1".
                    composable("list/series") { MyFollowSeriesScreen { opened = "series/$it" } }
                }
            }
        }
        return nav
    }
    private fun showSeries(id: String) = routed { SeriesScreen(id) { opened = "vip" } }

    /**
     * Supplies a controller with no NavHost graph, for screens that only need LocalNav to be
     * present.
     */
    private fun withNav(content: @Composable () -> Unit) =
        rule.setContent { CompositionLocalProvider(LocalNav provides rememberNavController(), content = content) }

    /**
     * Publishes a clip as the logged-in user, so login must run first; the href points at
     * backend-generated /media/ audio, and the first element of the returned array becomes the
     * clip.
     */
    private fun publish(title: String) = SleepClip.from(Api.get("Video.setVideo", mapOf("title" to title, "thumb" to "",
        "href" to "/media/white.wav", "is_drama" to "0", "series_id" to "0", "episode" to "0")).getJSONObject(0))

    @Test fun seriesPageListsEpisodesAndFollows() {
        login()
        showSeries("1")
        waitShown("第2集 守塔人的信")
        // The button text flips from 追剧 to 已追剧 once followed, so the second tap unfollows.
        tap("追剧"); toast("已加入追剧")
        tap("已追剧"); toast("已取消追剧")
        tap("第1集 海边的灯塔")
        waitShown("合集 · 第1集 ›")
    }

    @Test fun vipSeriesLeadsToVip() {
        login()
        // Tapping one of series 2's episodes shows 开通VIP, whose click reaches SeriesScreen's
        // callback.
        showSeries("2")
        tap("第1集 银河渡口")
        tap("开通VIP")
        waitFor { opened == "vip" }
    }

    @Test fun seriesPlayerSheetSwitchesEpisodes() {
        login()
        val eps = VideoApi.series("1")!!.second
        withNav { SeriesPlayerScreen("1", eps[0].id) }
        // a finger held still past the overlay's 450 ms long press opens the sheet before it lifts
        waitShown(eps[0].title)
        shown(eps[0].title)!!.performTouchInput { down(center) }; rule.mainClock.advanceTimeBy(600)
        // The finger is lifted only after 播放中 shows, proving the sheet opened during the press
        // rather than on release.
        waitShown("播放中"); rule.onAllNodes(isRoot()).onFirst().performTouchInput { up() }
        tap(eps[1].title)
        // Picking episode 2 in the sheet switches the player, so its series link now reads 第2集.
        waitShown("合集 · 第2集 ›")
        tap("关闭", desc = true)
        waitFor { shown("播放中") == null }
        tap("分享", desc = true); waitShown("转发给好友")
    }

    @Test fun singleClipLikesFavouritesCommentsAndBack() {
        login()
        val clip = publish("雨声入眠")
        var backed = false
        // Of the five callbacks only the comments one and the trailing back one record anything;
        // the others do nothing.
        rule.setContent { SingleVideoScreen(clip.id, {}, { opened = "comments/$it" }, { _, _ -> }, {}) { backed = true } }
        waitShown(clip.title)
        tap("点赞", desc = true)
        waitShown("1")
        tap("收藏", desc = true)
        waitShown("已收藏")
        // Reads the backend list to check the favourite was stored, not just shown; iscollect is
        // the string "1" when collected.
        assertEquals("1", VideoApi.list(1, 0).first { it.id == clip.id }.iscollect)
        tap("评论", desc = true)
        waitFor { opened == "comments/${clip.id}" }
        tap("返回", desc = true)
        waitFor { backed }
        tap("分享", desc = true); waitShown("转发给好友")
    }

    @Test fun followedSeriesOpensAndUnfollows() {
        login()
        // The collect call toggles, so it runs only when series 1 is already followed, leaving it
        // unfollowed for the 追剧 tap below.
        if (VideoApi.series("1")!!.first.isCollected) Api.get("Video.addSeriesCollect", mapOf("seriesid" to "1"))
        val nav = routed { SeriesPlayerScreen("1", "1") }
        // the player's series link opens the series page; 追剧 there lists the series in 我的追剧
        tap("合集 · 第1集 ›")
        tap("追剧"); toast("已加入追剧")
        // runOnIdle runs the navigate on the UI thread once the app is idle.
        rule.runOnIdle { nav.navigate("list/series") }
        waitFor { shown("已追剧") == null } // the series page, with the same title, has left
        tap("深夜电台故事")
        waitFor { opened == "series/1" }
        // The empty-state text can appear only if series 1 was the user's sole followed series.
        hold("深夜电台故事"); tap("取消追剧"); toast("已取消追剧")
        waitShown("还没有追的剧")
    }

    @Test fun myVideosDeleteAndFavouritesUncollect() {
        login()
        val mine = publish("我的海浪")
        // first throws NoSuchElementException if page 1 holds no clip by another user.
        val other = VideoApi.list(1, 0).first { it.uid != Session.uid }
        // addCollect toggles too, so it is called only when the clip is not yet collected.
        if (other.iscollect != "1") Api.get("Video.addCollect", mapOf("videoid" to other.id))
        var kind by mutableStateOf("video")
        // key(kind) discards MyVideosScreen's remembered state when kind changes, so setting kind
        // to "collect" rebuilds it for the favourites list.
        withNav { key(kind) { MyVideosScreen(kind) } }
        tap(mine.title)
        tap("关闭", desc = true)
        hold(mine.title); tap("删除"); toast("已删除")
        waitFor { shown(mine.title) == null }
        kind = "collect"
        hold(other.title); tap("取消收藏"); toast("已取消收藏")
        waitFor { shown(other.title) == null }
    }
}
