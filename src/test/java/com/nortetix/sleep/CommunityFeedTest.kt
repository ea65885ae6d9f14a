/*
 * Drives the community feed, the post detail page and their overlays, through Compose UI tests and
 * direct calls to the feed helpers, on seeded backend data. IdleMainLooperAfter has order 0, so it
 * sits outside the compose rule. The compose rule runs on a StandardTestDispatcher, so its
 * coroutines advance only while the test waits. signIn and signOut set AppState.user as well as
 * the session, and waitText and waitToast poll for up to 20 seconds.
 */
package com.nortetix.sleep

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.core.view.children
import androidx.media3.ui.PlayerView
import org.robolectric.shadows.ShadowDialog
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.geometry.Offset
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.test.StandardTestDispatcher

/** Jobs 9-18: the community feed, post page and overlays as the app joins them, on the backend stand-in's seed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class CommunityFeedTest {
    @get:Rule(order = 0) val idleAfter = IdleMainLooperAfter()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    private fun signIn(mobile: String = "13800000001") = TestBackend.login(mobile).also { AppState.user = it }
    private fun signOut() { TestBackend.init(); Session.clear(); AppState.user = null }
    private fun waitText(t: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun waitToast(t: String) = rule.waitUntil(20_000) { AppState.toast == t }
    /**
     * PostDetail is hosted inside a LocalNav provider with a fresh NavController. The login and
     * back callbacks are parameters, so a test can count or flag them.
     */
    private fun detail(id: String, login: () -> Unit = {}, back: () -> Unit = {}) = rule.setContent {
        CompositionLocalProvider(LocalNav provides rememberNavController()) { PostDetail(id, login, {}, back) }
    }
    /**
     * Picks the root whose tree holds a "关闭" node, so gestures go to the overlay's window rather
     * than the activity's root.
     */
    private fun top() = rule.onNode(isRoot() and hasAnyDescendant(hasContentDescription("关闭")))
    /**
     * Publishes a text-only post (type "0") as the current session user and returns the new post's
     * id.
     */
    private fun publish(title: String) = Api.get("Dynamic.SetDynamic", mapOf("title" to title, "type" to "0", "sign" to "")).getJSONObject(0).str("id")

    /**
     * The same post sits in two feeds. Liking it updates both copies to likes + 1, and unliking
     * through the Newest copy restores the count in Recommend. While signed out, both like and
     * likeComment only show the login toast.
     */
    @Test fun likeAndUnlikeUpdatesEveryFeed() = runBlocking {
        signIn("13800000002")
        val p = loadPost("3")!!
        val posts = mutableStateMapOf(Feed.Recommend to listOf(p), Feed.Newest to listOf(p))
        coroutineScope { like(this, posts, p) }
        assertTrue(posts.values.all { it[0].isLiked && it[0].likes == p.likes + 1 })
        coroutineScope { like(this, posts, posts[Feed.Newest]!![0]) }
        assertEquals(p.likes, posts[Feed.Recommend]!![0].likes)
        signOut()
        coroutineScope { like(this, posts, p) }
        assertEquals("请先登录", AppState.toast)
        AppState.toast = null
        likeComment(this, mutableStateOf(null), PostComment("1", "1", "", "", "", ""))
        assertEquals("请先登录", AppState.toast)
    }

    /**
     * Twenty posts are published before each feed is visited. The first Newest page holds 20, one
     * loadMore brings it to 25 distinct ids, and two more calls mark it ended at page 3.
     * Refreshing resets it to 20 posts on page 1, clears ended and turns refreshing off. Nearby is
     * never marked loaded by these visits.
     */
    @Test fun feedsLoadOnFirstVisitPageAndRefresh() = runBlocking {
        signIn()
        repeat(20) { publish("第 $it 夜") }
        val posts = mutableStateMapOf<Feed, List<Post>>(); val pages = mutableStateMapOf<Feed, Int>()
        val ended = mutableStateMapOf<Feed, Boolean>(); val loaded = mutableStateMapOf<Feed, Boolean>()
        val sex = mutableIntStateOf(0); val dist = mutableIntStateOf(0); val near = mutableStateOf(emptyList<NearUser>())
        val visit = CommunityScreenCollector(Feed.entries, posts, loaded, near, mutableStateOf(false), pages, ended, sex, dist)
        Feed.entries.indices.forEach { visit.emit(it) }
        assertEquals(setOf("2", "3"), posts[Feed.Following]!!.map { it.uid }.toSet())
        assertEquals(20, posts[Feed.Recommend]!!.size)
        assertNull(loaded[Feed.Nearby])
        suspend fun more() = coroutineScope { loadMore(ended, pages, this, posts, sex, dist, near, Feed.Newest) }
        more()
        assertEquals(25, posts[Feed.Newest]!!.map { it.id }.distinct().size)
        more(); more()
        assertEquals(true to 3, ended[Feed.Newest] to pages[Feed.Newest])
        val refreshing = mutableStateOf(true)
        refreshFeed(Feed.Newest, refreshing, pages, ended, posts, loaded, sex, dist, near)
        assertEquals(listOf(20, 1), listOf(posts[Feed.Newest]!!.size, pages[Feed.Newest]))
        assertFalse(refreshing.value || ended[Feed.Newest]!!)
    }

    /**
     * Tapping the featured comment opens post "4" and leaves it in PostCache. Tapping a topic chip
     * passes the label id and the name without its '#'.
     */
    @Test fun headerOpensFeaturedPostAndTopic() {
        signIn("13800000003")
        val (featured, labels) = runBlocking { loadFeaturedComments() to loadDynamicLabels() }
        var opened: String? = null
        var topic: Pair<String, String>? = null
        val states = Triple(mutableStateOf(featured), mutableStateOf<String?>(null), mutableStateOf(labels))
        rule.setContent {
            val header = CommunityHeaderItem(rememberCoroutineScope(), { opened = it }, { id, n -> topic = id to n },
                states.first, states.second, states.third)
            LazyColumn { item { header.run { Content() } } }
        }
        rule.onNodeWithText("我也醒着", substring = true).performClick()
        rule.waitUntil(20_000) { opened == "4" }
        assertEquals("4", PostCache.map["4"]?.id)
        rule.onNodeWithText("#白噪音").performClick()
        assertEquals("2" to "白噪音", topic)
    }

    /**
     * Blocking the author from the 更多 menu navigates back and records user "2" in Blocklist. A
     * fresh Newest feed then contains none of that user's posts.
     */
    @Test fun blockAuthorHidesTheirPosts() = runBlocking {
        signIn("13800000004")
        var back = false
        detail("4", back = { back = true })
        waitText("凌晨三点")
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("拉黑作者").performClick()
        rule.waitUntil(20_000) { back }
        assertEquals("已拉黑，其内容将不再显示", AppState.toast)
        assertTrue(Blocklist.isBlocked("2"))
        assertTrue(CommunityApi.feed(Feed.Newest.api, 1).none { it.uid == "2" })
    }

    @Test fun missingPostSaysSo() {
        signOut()
        detail("9999")
        waitText("动态不存在或已删除")
    }

    /**
     * Tapping a comment makes it the reply target, and a sent reply shows as "name：text". The
     * comment starts with two likes, so this account's tap unlikes it and leaves 1. Sending again
     * after that posts a plain comment and shows the "评论成功" toast.
     */
    @Test fun readCommentReplyAndLikeComment() {
        signIn("13800000003")
        detail("4")
        waitText("谢谢，好多了")
        rule.onNodeWithText("我也醒着，听听雨声吧").performClick()
        rule.onNodeWithText("回复 @晚风").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("晚安")
        rule.onNodeWithText("发送").performClick()
        waitText("月亮邮差：晚安")
        // the comment is liked by 2 and 3: unliking leaves 1
        rule.onNodeWithContentDescription("点赞").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("1").fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput("一起数羊")
        rule.onNodeWithText("发送").performClick()
        waitToast("评论成功")
        waitText("一起数羊")
    }

    /**
     * The first pinch spreads the fingers to zoom in, and a left swipe while zoomed leaves the
     * page at "1 / 2". The second pinch closes the fingers, after which the same swipe reaches
     * page 2.
     */
    @Test fun imageViewerPagesZoomsAndCloses() {
        var closed = false
        rule.setContent { ImageViewer(listOf("/media/night1.png", "/media/night2.png"), 0) { closed = true } }
        top().performTouchInput { pinch(center - Offset(20f, 0f), center - Offset(180f, 0f), center + Offset(20f, 0f), center + Offset(180f, 0f)) }
        top().performTouchInput { swipeLeft() }
        rule.onNodeWithText("1 / 2").assertExists()
        top().performTouchInput { pinch(center - Offset(180f, 0f), center - Offset(5f, 0f), center + Offset(180f, 0f), center + Offset(5f, 0f)) }
        top().performTouchInput { swipeLeft() }
        waitText("2 / 2")
        rule.onNodeWithContentDescription("关闭").performClick()
        assertTrue(closed)
    }

    /**
     * The url changes after composition. The test searches the latest dialog's view tree
     * depth-first for a PlayerView and waits until its current item's uri equals the absolute new
     * url. A downward drag then closes the player.
     */
    @Test fun postVideoClosesOnDragDown() {
        var closed = false
        var url by mutableStateOf("/media/v.mp4")
        rule.setContent { PostVideoPlayer(url, { closed = true }) {} }
        // another clip in the same place: the player view takes the new player
        url = "/media/w.mp4"
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        rule.waitUntil(5_000) { find(ShadowDialog.getLatestDialog().window!!.decorView)!!.player!!.currentMediaItem!!.localConfiguration!!.uri.toString() == Api.abs(url) }
        top().performTouchInput { swipeDown() }
        rule.waitUntil(5_000) { closed }
    }

    /**
     * While signed out, choosing a report reason only calls login, once. After signing in, the
     * same choice sends the report.
     */
    @Test fun reportNeedsLoginThenIsSent() {
        signOut()
        var login = 0
        detail("2", login = { login++ })
        waitText("连续打卡")
        rule.onNodeWithText("举报").performClick()
        rule.onNodeWithText("垃圾广告").performClick()
        assertEquals(1, login)
        signIn("13800000002")
        rule.onNodeWithText("垃圾广告").performClick()
        waitToast("已提交举报")
    }

    /**
     * Deleting one's own post navigates back and adds the id to Deleted.posts. The backend no
     * longer returns the post.
     */
    @Test fun deleteOwnPost() {
        signIn("13800000002")
        val id = publish("马上删掉")
        var back = false
        detail(id, back = { back = true })
        waitText("马上删掉")
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("删除").performClick()
        rule.waitUntil(20_000) { back }
        assertEquals("已删除", AppState.toast)
        assertTrue(Deleted.posts.contains(id))
        assertNull(loadPost(id))
    }

    /**
     * The login row is parsed into a separate JSONObject and passed to AppState.onLogin after
     * Im.setup. One message goes to user "2" before the share sheet opens. Picking that contact
     * forwards the post, so the last history item for "2" is a card.
     */
    @Test fun forwardPostToChat() = runBlocking {
        TestBackend.init()
        val raw = JSONObject(Api.get("Login.userLogin", mapOf("user_login" to "13800000001", "user_pass" to "123456")).getJSONObject(0).toString())
        Im.setup(Session.app)
        AppState.onLogin(AppUser.from(raw), raw)
        Im.send("2", "在吗")
        var done = false
        rule.setContent { ShareSheet(ShareCard("dynamic", "5", "今晚的雨声", "")) { done = true } }
        waitText("失眠的猫")
        rule.onNodeWithText("失眠的猫").performClick()
        rule.waitUntil(20_000) { done }
        assertEquals("已转发", AppState.toast)
        assertEquals("card", Im.history("2").last().kind)
        assertFalse(Im.conversations.isEmpty())
    }
}
