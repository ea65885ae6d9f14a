/*
 * Drives the community people screens, namely the nearby list, the encounter card, the topic page,
 * the user page and search, under Robolectric with a Compose rule whose effects run on a
 * StandardTestDispatcher. Users sign in through TestBackend and are then put in AppState. Every
 * wait polls `has`, which first pushes snapshot writes and runs the main looper, so that state a
 * coroutine wrote off the main thread is visible before the semantics tree is read. nearbyPage and
 * route each call rule.setContent, so each UI test uses only one of them. reload and
 * NearUserFollow are also called directly inside runBlocking, with no screen at all.
 */
package com.nortetix.sleep

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.material3.Text
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 19-24: nearby and encounter, topic page, user page, follow and search, on the backend stand-in's seed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class CommunityPeopleTest {
    /**
     * Order 0 puts this rule outside the compose rule, so its after step drains the main looper
     * only once the compose rule has been torn down.
     */
    @get:Rule(order = 0) val idleAfter = IdleMainLooperAfter()
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /**
     * Returns the logged-in user so that a test can use its id, and stores it in AppState, where
     * the screens read the current user.
     */
    private fun signIn(mobile: String) = TestBackend.login(mobile).also { AppState.user = it }
    /**
     * Resets TestBackend, then clears the session and the app user, so the next screen sees nobody
     * signed in.
     */
    private fun signOut() { TestBackend.init(); Session.clear(); AppState.user = null }
    private fun has(t: String): Boolean {
        // Without this flush a wait could keep reading a stale tree until its 30-second timeout,
        // even though a load had already finished.
        applyWritesAndRunLooper()
        // substring = true, so for example "0m" or the online-count header also matches inside a
        // longer text.
        return rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Polls with a 30 000 ms timeout and throws if the text never appears.
     */
    private fun waitText(t: String) = rule.waitUntil(30_000) { has(t) }
    /**
     * An exact comparison with AppState.toast, so followTwice clears the toast before each click
     * to keep an earlier identical toast from passing at once.
     */
    private fun waitToast(t: String) = rule.waitUntil(30_000) { AppState.toast == t }
    private fun click(t: String, i: Int = 0) = rule.onAllNodesWithText(t)[i].performClick()

    /** Follow, then unfollow (or the other way round) with the one follow button on screen. */
    private fun followTwice() = repeat(2) {
        // The button's own label tells the current state. For example, starting unfollowed, round
        // one clicks 关注 and expects the toast 已关注, and round two clicks 已关注 and expects 已取消关注.
        val on = has("已关注")
        AppState.toast = null
        // With no substring flag, looking up 关注 matches only nodes whose whole text is 关注, so a
        // 已关注 label is never clicked by mistake.
        click(if (on) "已关注" else "关注")
        waitToast(if (on) "已取消关注" else "已关注")
        // Waits for the label itself to flip, so the next round reads the new state and not the
        // one from before the follow request.
        rule.waitUntil(30_000) { has("已关注") != on }
    }

    /** The 星空 page wired as CommunityPagerContent wires it. */
    private fun nearbyPage(onLogin: () -> Unit = {}, onChat: (String, String) -> Unit = { _, _ -> }) {
        // These are the same holders the loadNearby* functions take. The list, the loading flag
        // and the sex and distance filters are single values, while paging, end, posts and loaded
        // flags are kept per Feed.
        val nearby = mutableStateOf(emptyList<NearUser>()); val loading = mutableStateOf(false)
        val sex = mutableIntStateOf(0); val distance = mutableIntStateOf(0)
        val pages = mutableStateMapOf<Feed, Int>(); val ended = mutableStateMapOf<Feed, Boolean>()
        val posts = mutableStateMapOf<Feed, List<Post>>(); val loaded = mutableStateMapOf<Feed, Boolean>()
        rule.setContent {
            // Loads started from the callbacks run in this scope, so they are tied to the
            // composition the rule shows.
            val scope = rememberCoroutineScope()
            // The sex and distance callbacks set the filter before launching the reload, so the
            // load reads the new value. The refresh callback reloads with the filters as they are.
            NearbyPage(nearby.value, loading.value, sex.intValue, distance.intValue, true,
                { sex.intValue = it; scope.launch { loadNearbyForSex(loading, pages, ended, posts, loaded, sex, distance, nearby) } },
                { distance.intValue = it; scope.launch { loadNearbyForDistance(loading, pages, ended, posts, loaded, sex, distance, nearby) } },
                { scope.launch { loadNearbyOnRefresh(loading, pages, ended, posts, loaded, sex, distance, nearby) } }, {}, false,
                {}, onLogin, {}, onChat)
        }
    }

    @Test fun nearbyListFiltersAndFollowFromCard() {
        // The second sign-in replaces AppState.user, so the page is viewed as the second account.
        signIn("13800000001")
        signIn("13800000002")
        // Sets the coordinates the page syncs before each reload, and clears Place.asked before
        // the page is shown, so the permission request checked below happens in this test.
        Place.lng = "121.50"; Place.lat = "31.20"; Place.asked = false
        nearbyPage()
        waitText("数羊的人")
        // the page asks for the location, which it syncs before each reload
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.single())
        // The expected count is whatever CommunityApi.online() holds when the wait runs.
        waitText("${CommunityApi.online().size} 位星友正在星空")
        assertTrue(has("晚风") && has("0m"))
        // 男 + 1 km leaves 数羊的人 alone (the first 男 chip belongs to the encounter card)
        click("男", 1)
        click("1km")
        // 晚风 disappearing is the sign that the filtered reload has landed.
        rule.waitUntil(30_000) { !has("晚风") }
        assertTrue(has("数羊的人"))
        followTwice()
    }

    @Test fun encounterIsLoginGatedThenListsOnlineUsers() {
        signOut()
        // Counters stand in for navigation: the callbacks only record that they were called and
        // with what.
        var logins = 0
        var chat = "" to ""
        nearbyPage({ logins++ }, { id, name -> chat = id to name })
        click("开始奇遇")
        // While logged out, 开始奇遇 only calls onLogin, exactly once, and starts nothing.
        assertEquals(1, logins)
        signIn("13800000001")
        signIn("13800000003")
        // With only one sex chip row shown before the encounter starts, index 0 of 女 is the
        // encounter card's chip.
        click("女")
        click("开始奇遇")
        waitText("打招呼")
        click("打招呼")
        // runOnIdle makes the check run after pending callbacks, and 打招呼 should have reported user
        // id "1" together with that user's name.
        rule.runOnIdle { assertEquals("1" to "晚风", chat) }
    }

    @Test fun refusedFollowShowsTheMessageAndFreesTheButton() = runBlocking {
        val me = signIn("13800000002")
        // busy starts as true for the user's own id, so the test can see the refusal reset it to
        // false.
        val busy = mutableStateMapOf(me.id to true); val follow = mutableStateMapOf<String, String>()
        // A card carrying the signed-in user's own id, with blank text fields and "0" as its last
        // field, so the backend refuses to let the user follow themself.
        NearUserFollow(busy, NearUser(me.id, "", "", "", "", "", "0"), follow).invoke()
        assertEquals("不能关注自己", AppState.toast)
        // On refusal busy[me.id] goes back to false and nothing is recorded in the follow map.
        assertEquals(false, busy[me.id]); assertTrue(follow.isEmpty())
    }

    @Test fun nearbyReloadFallsBackToPostAuthors() = runBlocking {
        signIn("13800000002")
        Place.lng = "0"; Place.lat = "0"
        val nearby = mutableStateOf(emptyList<NearUser>())
        val pages = mutableStateMapOf<Feed, Int>(); val ended = mutableStateMapOf<Feed, Boolean>(); val loaded = mutableStateMapOf<Feed, Boolean>()
        // nobody within 1 km of (0, 0): the 推荐 feed's authors stand in, one card each
        reload(pages, ended, mutableStateMapOf(), loaded, mutableIntStateOf(0), mutableIntStateOf(1), nearby, Feed.Nearby)
        val ids = nearby.value.map { it.id }
        assertTrue(ids.isNotEmpty() && ids == ids.distinct() && "1" in ids)
        // After one fallback load, the Nearby feed is on page 1, not ended, and marked loaded.
        assertEquals(listOf(1, false, true), listOf(pages[Feed.Nearby], ended[Feed.Nearby], loaded[Feed.Nearby]))
    }

    /** The app's screen under a NavHost whose other routes only show their own path. */
    private fun route(path: String, screen: @androidx.compose.runtime.Composable (NavHostController, String) -> Unit): () -> NavHostController {
        // nav is only assigned during composition, so it is returned as a getter and must be read
        // after setContent has composed.
        lateinit var nav: NavHostController
        rule.setContent {
            nav = rememberNavController()
            CompositionLocalProvider(LocalNav provides nav) {
                NavHost(nav, "home") {
                    composable("home") { Text("home") }
                    // The route's "id" argument, or "" for paths such as "search" that have none.
                    composable(path) { screen(nav, it.arguments?.getString("id").orEmpty()) }
                    // The chat destination only prints its name, so a test can check navigation by
                    // waiting for that text.
                    composable("chat/{uid}/{name}") { Text("chat " + it.arguments!!.getString("name")) }
                }
            }
        }
        return { nav }
    }

    @Test fun topicPageListsThatLabelsPosts() {
        signIn("13800000001")
        val nav = route("topic/{id}") { _, id -> TopicScreen(id, "晚安打卡", {}, {}, {}) }
        // Navigation runs on the main thread once the initial composition is idle.
        rule.runOnIdle { nav().navigate("topic/3") }
        waitText("连续打卡第 7 天"); waitText("晚安，星友们")
        assertFalse(has("凌晨三点"))
        // Navigating to a topic with no posts must show the empty-state text.
        rule.runOnIdle { nav().navigate("topic/99") }
        waitText("这个话题下还没有")
    }

    @Test fun userPageHeaderPostsFollowChatAndBlock() {
        signIn("13800000002")
        // The chat callback builds chat/<user id>/<name>, and the stub chat destination then shows
        // "chat " followed by that name.
        val nav = route("user/{id}") { n, id -> UserPage(id, { n.navigate("chat/$id/$it") }, {}, {}) }
        rule.runOnIdle { nav().navigate("user/3") }
        waitText("近屿号 3"); waitText("连续打卡第 7 天")
        followTwice()
        click("私信"); waitText("chat 月亮邮差")
        // Popping the stub chat returns to the user page, where the 更多 menu is available.
        rule.runOnIdle { nav().popBackStack() }
        rule.onNodeWithContentDescription("更多").performClick()
        // 拉黑 is clicked twice. Once that is done the page leaves for home and Blocklist records
        // user "3".
        click("拉黑"); click("拉黑")
        waitText("home")
        assertTrue(Blocklist.isBlocked("3"))
    }

    @Test fun searchUsersTopicsAndPostsThenNothingFound() {
        signIn("13800000002")
        // The getter is called at once because this test needs nav only once, to open search.
        route("search") { n, _ -> SearchRoute(n, {}, {}) }().let { nav -> rule.runOnIdle { nav.navigate("search") } }
        waitText("搜索用户")
        // onNode requires exactly one node with a set-text action, so the search screen must show
        // a single text field.
        rule.onNode(hasSetTextAction()).performTextInput("晚")
        // A single character matches a topic, a post and a user at the same time.
        waitText("# 晚安打卡"); waitText("晚安，星友们"); waitText("晚风")
        followTwice()
        // The replacement overwrites the earlier query instead of appending to it.
        rule.onNode(hasSetTextAction()).performTextReplacement("无此内容")
        waitText("没有找到相关内容")
    }
}
