/*
 * Shows one user's profile page: the first composition for a uid fetches profile info, extra
 * profile data and the user's posts on the IO dispatcher, then fills a header, follow and message
 * buttons and a post list. The viewer, video and share holders are handed to the header and row
 * helpers, which set them to open the image viewer, video player or share sheet drawn after the
 * page. The whole page is moved sideways by the shift Animatable, which a swipe gesture drives; on
 * release settleUserPageSwipe gets the drag, velocity, a threshold, the screen width and nav.
 * Follow taps go through FollowUserAction, which gets the same isFollowing and followBusy holders
 * the button reads.
 */
package com.nortetix.sleep

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 用户主页（user/{uid}）：头部横幅、关注 / 私信、TA 的动态；右上角「⋯」举报或拉黑后返回；横向滑动退出。
 */
@Composable
fun UserPage(uid: String, openChat: (name: String) -> Unit, openLogin: () -> Unit, openPost: (String) -> Unit) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // Raw server JSON for the header, null until the load finishes.
    val extra = remember { mutableStateOf<JSONObject?>(null) }
    val info = remember { mutableStateOf<JSONObject?>(null) }
    val avatar = remember { mutableStateOf("") }
    // Image URLs plus the index to open at; while non-null the ImageViewer below is shown, and
    // closing it sets null again.
    val viewer = remember { mutableStateOf<Pair<List<String>, Int>?>(null) }
    val posts = remember { mutableStateOf(emptyList<Post>()) }
    // Separates "not fetched yet" from "fetched and empty", so the empty label never shows during
    // the load.
    val loaded = remember { mutableStateOf(false) }
    val video = remember { mutableStateOf<Post?>(null) }
    val share = remember { mutableStateOf<Post?>(null) }
    val isFollowing = remember { mutableStateOf(false) }
    // True while a follow request runs; the button is dimmed and ignores taps until
    // FollowUserAction clears it.
    val followBusy = remember { mutableStateOf(false) }
    // Horizontal page offset in pixels; 0 means the page is in place.
    val shift = remember { Animatable(0f) }
    // Keyed on uid, so a different uid cancels the old load and starts a new one; the three
    // fetches run one after another.
    LaunchedEffect(uid) {
        withContext(Dispatchers.IO) {
            info.value = fetchUserPmInfo(uid)
            extra.value = fetchProfileExtra(uid)
            posts.value = fetchHomePosts(uid)
        }
        // Runs after withContext returns, so all three results are in place; only the string "1"
        // counts as already following.
        isFollowing.value = info.value?.str("isattention") == "1"
        // Falls back to the first post's avatar when the profile has none, else the empty string.
        avatar.value = info.value?.str("avatar").orEmpty().ifBlank { posts.value.firstOrNull()?.avatar.orEmpty() }
        // Set last, so the empty label can only appear once posts holds the fetched list.
        loaded.value = true
    }
    // Name and face come from the profile, else from the user's own posts.
    val shownName = info.value?.str("user_nickname").orEmpty().ifBlank { posts.value.firstOrNull()?.nickname.orEmpty() }
        .ifBlank { "星友$uid" }
    // BoxWithConstraints supplies the screen width in pixels for the swipe thresholds.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val screenPx = constraints.maxWidth.toFloat()
        // graphicsLayer moves the page without a new layout. The swipe only starts when dir is 1,
        // drags snap shift to the finger, and release passes 30% of the width as the threshold,
        // e.g. 324 px on a 1080 px screen.
        Box(Modifier.fillMaxSize().graphicsLayer { translationX = shift.value }.background(Jy.bgTop)
            .swipeGesture(Unit, { dir, _ -> dir == 1 }, { _, t -> scope.launch { snapShiftToDrag(shift, t) } },
                { _, t, v -> scope.launch { settleUserPageSwipe(shift, t, v, screenPx * 0.3f, screenPx, nav) } })) {
            // Bottom padding adds the tab inset plus 24dp so the last row can scroll above the tab
            // bar.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = LocalTabInset.current + 24.dp)) {
                // The header gets the viewer holder so tapping an image can open the viewer.
                item { with(UserPageItem(extra, avatar, viewer, shownName, uid)) { Compose() } }
                item {
                    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        val following = isFollowing.value
                        // Only the not-yet-following state uses the primary style; while busy the
                        // button is dimmed and disabled.
                        UserPageButton(if (following) "已关注" else "关注", !following, followBusy.value, Modifier.weight(1f)) {
                            if (!AppState.loggedIn) openLogin() else {
                                // Set before launching, so the disabled button blocks a second tap
                                // while the request runs.
                                followBusy.value = true
                                scope.launch { FollowUserAction(uid, isFollowing, followBusy).run() }
                            }
                        }
                        // The chat is opened by the shown name, which may be the "星友" plus uid
                        // fallback.
                        UserPageButton("私信", false, false, Modifier.weight(1f)) { if (!AppState.loggedIn) openLogin() else openChat(shownName) }
                    }
                }
                item { Text("TA 的动态", Modifier.padding(horizontal = 16.dp), color = Jy.faint, fontSize = Fs.footnote) }
                // Row helper gets both the list value and its holder, so row actions can write an
                // updated list back.
                val rows = UserPostItem(posts.value, scope, openPost, openLogin, posts, viewer, video, share)
                // Keyed by post id so rows keep their state when the list changes; LazyColumn
                // requires these ids to be distinct.
                items(posts.value.size, { posts.value[it].id }) { rows(this, it) }
                if (loaded.value && posts.value.isEmpty()) item { EmptyLabel("TA 还没有发布动态") }
            }
            // Top bar sits over the list, below the status bar, and moves with the page during a
            // swipe.
            Row(Modifier.fillMaxWidth().padding(top = LocalStatusTop.current).height(48.dp).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(32.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.3f))
                    .clickable { nav.popBackStack() }, contentAlignment = Alignment.Center) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBackIos, "返回", Modifier.size(16.dp).padding(start = 4.dp), tint = Color.White)
                }
                Spacer(Modifier.weight(1f))
                // Report or block actions close this page through nav.
                UserPageMenu(uid, shownName, nav)
            }
        }
    }
    // Drawn after the page so these overlays sit on top; each close callback clears its holder.
    viewer.value?.let { (urls, i) -> ImageViewer(urls, i) { viewer.value = null } }
    // Already on this user's page, so the player's profile swipe just closes it.
    video.value?.let { p -> PostVideoPlayer(p.href, { video.value = null }) { video.value = null } }
    // Shares the post as a "dynamic" card with its id, title and cover.
    share.value?.let { p -> ShareSheet(ShareCard("dynamic", p.id, p.title, p.cover)) { share.value = null } }
}

/**
 * Primary buttons use the brand fill; the others use a gradient of one colour, a flat fill that
 * keeps both branches a Brush. Busy halves the alpha and disables clicks.
 */
@Composable
private fun UserPageButton(text: String, primary: Boolean, busy: Boolean, modifier: Modifier, onClick: () -> Unit) =
    Text(text, modifier.alpha(if (busy) 0.5f else 1f).clip(CircleShape)
        .background(if (primary) Jy.brand else Brush.linearGradient(listOf(Jy.cardSoft, Jy.cardSoft)))
        .clickable(enabled = !busy, onClick = onClick).padding(vertical = 10.dp),
        color = if (primary) Color.White else Jy.text, fontSize = Fs.subheadline, fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center)
