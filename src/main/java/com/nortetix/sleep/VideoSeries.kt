/*
 * Holds the series detail page, a series player that runs every episode through one ExoPlayer, a
 * single-video player, the followed-series list and the list of the user's own or collected
 * videos. The list and detail screens keep data in remembered MutableStates, filled by a
 * LaunchedEffect that loads on Dispatchers.IO. They show a spinner until loading ends, then either
 * the content or an empty or error message. Both series screens compute the VIP lock the same way,
 * from isVipSeries and isUserVip, and a lock blocks navigation to episodes or playback. Like,
 * collect and follow share one pattern: check login, then launch the suspend action with the
 * current clip and its state.
 */
package com.nortetix.sleep

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.BookmarkRemove
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 合集页：封面、简介、追剧与剧集列表。VIP 合集以服务端的 is_vip / user_vip 为准，未开通时引导开通 VIP。 */
@Composable
fun SeriesScreen(id: String, openVip: () -> Unit) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // Null until the load returns. It also stays null when loadSeriesForScreen yields null, which
    // the body shows as a missing series.
    val data = remember { mutableStateOf<Pair<SeriesInfo, List<SleepClip>>?>(null) }
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val collected = remember { mutableStateOf(false) }
    val gate = remember { mutableStateOf(false) }
    // Keyed on id, so opening another series reloads it. collected is seeded from the server flag
    // only after data arrives.
    LaunchedEffect(id) {
        data.value = withContext(Dispatchers.IO) { loadSeriesForScreen(id) }
        collected.value = data.value?.first?.isCollected == true
        loading.value = false
    }
    // Before data arrives, destructuring falls back to no info and an empty episode list.
    val (info, episodes) = data.value ?: (null to emptyList())
    // Locked only when the series is VIP and the user is not. A series whose info is unknown is
    // never locked.
    val locked = info != null && info.isVipSeries && !info.isUserVip
    Screen(info?.title ?: "合集") {
        if (info == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // loading tells a fetch still in progress from a finished fetch that returned nothing.
            if (loading.value) IosSpinner() else EmptyState("合集不存在", icon = Icons.Outlined.VideoLibrary)
        } else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    RemoteImage(info.cover, Modifier.size(96.dp, 128.dp), 10.dp)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(info.title, color = Jy.text, fontSize = Fs.headline, fontWeight = FontWeight.SemiBold)
                        Text((if (info.isVipSeries) "VIP · " else "") + "共 ${episodes.size} 集", color = Jy.text2, fontSize = Fs.footnote)
                        if (info.intro.isNotBlank()) Text(info.intro, color = Jy.text2, fontSize = Fs.footnote, maxLines = 3, overflow = TextOverflow.Ellipsis)
                        // The filled style means not yet followed. busy blocks repeated taps while
                        // toggleSeriesCollect runs, and that call receives busy and collected.
                        Capsule(if (collected.value) "已追剧" else "追剧", !collected.value) {
                            if (!AppState.loggedIn) AppState.show("请先登录")
                            else if (!busy.value) { busy.value = true; scope.launch { toggleSeriesCollect(id, busy, collected) } }
                        }
                    }
                }
            }
            if (locked) item {
                Text("会员专享：开通VIP后观看全部剧集 ›", color = Jy.accent, fontSize = Fs.footnote,
                    modifier = Modifier.fillMaxWidth().glassCard(12.dp).clickable(onClick = openVip).padding(12.dp))
            }
            items(episodes, key = { it.id }) { ep ->
                Row(Modifier.fillMaxWidth().glassCard(12.dp).clickable {
                    // Locked episodes open the gate alert instead of navigating. Unlocked ones
                    // open the player route for this series and episode.
                    if (locked) gate.value = true else nav.navigate("seriesplay/$id/${ep.id}")
                }.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("第${ep.episode}集", color = Jy.accent, fontSize = Fs.footnote)
                    Text(ep.title, Modifier.weight(1f), color = Jy.text, fontSize = Fs.subheadline, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (locked) Icon(Icons.Filled.Lock, "会员专享", Modifier.size(14.dp), tint = Jy.faint)
                }
            }
        }
    }
    // Every button and outside dismissal clear gate. Only the second button also opens the VIP
    // screen.
    if (gate.value) IosAlert("会员专享", "该合集为VIP专享，开通会员后即可观看", listOf(
        AlertButton("取消") { gate.value = false },
        AlertButton("开通VIP", bold = true) { gate.value = false; openVip() },
    )) { gate.value = false }
}

/** 胶囊按钮：filled 为品牌色实底，否则半透明。 */
@Composable
private fun Capsule(text: String, filled: Boolean, onClick: () -> Unit) {
    // Clip comes before background, so the fill is circular. Clickable sits outside the padding,
    // so the padded area is tappable too.
    Text(text, color = Color.White, fontSize = Fs.footnote, fontWeight = FontWeight.SemiBold, modifier = Modifier.clip(CircleShape)
        .then(if (filled) Modifier.background(Jy.brand) else Modifier.background(Color.White.copy(alpha = .15f)))
        .clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 7.dp))
}

/** 合集播放页：一个播放器依次播放各集，播完自动下一集；选集 sheet（长按）与底部集数条切集，合集链接进合集页。VIP 合集未开通时不播放。 */
@Composable
fun SeriesPlayerScreen(sid: String, vid: String) {
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val info = remember { mutableStateOf<SeriesInfo?>(null) }
    val episodes = remember { mutableStateOf(emptyList<SleepClip>()) }
    val current = remember { mutableStateOf<SleepClip?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val paused = remember { mutableStateOf(false) }
    val sheet = remember { mutableStateOf(false) }
    val share = remember { mutableStateOf(false) }
    val ready = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // Loads once per sid. The start episode is the one matching vid, falling back to the first
    // when vid is not in the list.
    LaunchedEffect(sid) {
        withContext(Dispatchers.IO) { loadSeriesForPlayer(sid) }?.let { (i, eps) ->
            info.value = i; episodes.value = eps
            current.value = eps.firstOrNull { it.id == vid } ?: eps.firstOrNull()
        }
        // Set even when loading fails, which switches the empty view from spinner to failure text.
        loaded.value = true
    }
    // Choosing an episode always resumes playback, because paused is cleared.
    val select = { ep: SleepClip -> current.value = ep; paused.value = false }
    // One player serves the whole screen. Episode changes swap its media item instead of building
    // a new player.
    val player = remember { ExoPlayer.Builder(context).build() }
    DisposableEffect(player) { EpisodePlayerOnDispose(player) }
    // 播完自动下一集（最后一集停在末尾）
    DisposableEffect(player) {
        // The progress argument is a new state created inline that this screen never reads.
        val listener = FeedPlayerListener(ready, mutableFloatStateOf(0f), failed, player) {
            // Reads episodes and current through State at call time, so the listener registered
            // once still sees later switches. indexOfFirst gives -1 when current is missing, which
            // turns into index 0. After the last of 5 episodes the index is 5, and getOrNull
            // returns null, so nothing follows.
            episodes.value.getOrNull(episodes.value.indexOfFirst { it.id == current.value?.id } + 1)?.let(select)
        }
        player.addListener(listener)
        FeedPlayerListenerDisposable(player, listener)
    }
    val clip = current.value
    // Info and current are set together, so whenever info is unknown, clip is null too.
    val locked = info.value?.let { it.isVipSeries && !it.isUserVip } == true
    // Keyed on clip id and locked, so a new episode or a change of lock resets ready and failed
    // and loads the new item. Nothing is loaded while locked.
    LaunchedEffect(clip?.id, locked) {
        if (clip == null || locked) return@LaunchedEffect
        ready.value = false; failed.value = false
        player.setMediaItem(MediaItem.fromUri(Api.abs(clip.href))); player.prepare()
    }
    // Re-applied after every composition, so pausing, locking or losing the clip stops playback
    // without a separate effect.
    SideEffect { player.playWhenReady = clip != null && !locked && !paused.value }
    // 点赞 / 收藏 / 关注：更新当前集，并写回剧集列表（同作者的关注状态一并更新）
    val act = { f: suspend (SleepClip, MutableState<SleepClip?>) -> Unit ->
        val c = current.value
        if (!AppState.loggedIn) AppState.show("请先登录") else if (c != null) scope.launch {
            // f receives the clip as it was at tap time, plus the state it may write into.
            f(c, current)
            // Reads current again after f, so the write-back uses whatever f stored. If current
            // was cleared, nothing is written back.
            val now = current.value ?: return@launch
            // The matching episode is replaced whole. Other episodes by the same uid only copy
            // isfollow, so follow state stays consistent across the strip.
            episodes.value = episodes.value.map { if (it.id == now.id) now else if (it.uid == now.uid) it.copy(isfollow = now.isfollow) else it }
        }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // A null clip means either still loading or a failed load, and loaded tells them apart.
        if (clip == null) Box(Modifier.align(Alignment.Center)) {
            if (loaded.value) Text("剧集加载失败", color = Color.White.copy(alpha = .8f), fontSize = Fs.footnote) else IosSpinner()
        } else if (locked) Column(Modifier.align(Alignment.Center).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Icon(Icons.Filled.Lock, null, Modifier.size(40.dp), tint = Jy.accent)
            Text("会员专享", color = Jy.text, fontSize = Fs.headline, fontWeight = FontWeight.SemiBold)
            Text("开通VIP后即可观看「${info.value?.title}」全部剧集", color = Jy.text2, fontSize = Fs.footnote)
            PrimaryButton("开通VIP") { nav.navigate("vip") }
        } else {
            // The factory runs once: it hides the controller, attaches the shared player and uses
            // zoom resizing.
            AndroidView(
                factory = { PlayerView(it).apply { useController = false; this.player = player; resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM } },
                modifier = Modifier.fillMaxSize(),
            )
            // The thumbnail covers the view until the listener marks the player ready.
            if (!ready.value && clip.thumb.isNotBlank()) RemoteImage(clip.thumb, Modifier.fillMaxSize(), 0.dp)
            if (failed.value) Text("视频加载失败", Modifier.align(Alignment.Center), color = Color.White.copy(alpha = .8f), fontSize = Fs.footnote)
            // EpisodeOverlayLambda returns a composable function that is invoked immediately. Its
            // callbacks, in order: toggle pause, open the episode sheet, uploader page, like,
            // collect, comments, share, series page and follow. Like, collect and follow go
            // through act.
            EpisodeOverlayLambda(clip, paused.value, { paused.value = !paused.value }, { sheet.value = true },
                { nav.navigate("user/${clip.uid}") }, { act { c, s -> updateSingleVideoLike(c, s) } },
                { act { c, s -> updateSingleVideoCollect(c, s) } }, { nav.navigate("comments/${clip.id}") }, { share.value = true },
                { nav.navigate("series/$sid") }, { act { c, s -> toggleClipFollow(c, s) } })()
            // select is shared with the sheet, so both pickers resume playback.
            EpisodeStrip(episodes.value, clip, Modifier.align(Alignment.BottomCenter), select)
        }
        // Drawn last in the box, so it sits above the video and the lock view.
        ChromeButton(onClick = { nav.popBackStack() }, modifier = Modifier.padding(top = LocalStatusTop.current + 8.dp, start = 12.dp)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBackIos, "返回", Modifier.size(16.dp), tint = ChromeGlyph)
        }
    }
    val i = info.value
    // Needs both the series info, for its title, and a current clip, for the highlighted episode.
    if (sheet.value && i != null && clip != null) PageSheet({ sheet.value = false }) {
        // Picking an episode runs select, and the trailing callback closes the sheet.
        SeriesEpisodesSheetLambda(i.title, clip.id, episodes.value, select) { sheet.value = false }.Content()
    }
    if (share.value && clip != null) ShareSheet(ShareCard("video", clip.id, clip.title, clip.thumb)) { share.value = false }
}

/** 底部集数条：当前集高亮，切集后把当前集滚到前部。 */
@Composable
private fun EpisodeStrip(episodes: List<SleepClip>, clip: SleepClip, modifier: Modifier, onSelect: (SleepClip) -> Unit) {
    val state = rememberLazyListState()
    // Re-runs whenever the current episode changes, so the strip follows both automatic advance
    // and manual picks.
    LaunchedEffect(clip.id) { scrollToCurrentEpisode(episodes, state, clip.id) }
    // Bottom padding adds LocalTabInset to a 14 dp margin.
    LazyRow(modifier.fillMaxWidth().padding(bottom = LocalTabInset.current + 14.dp), state, PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(episodes, key = { it.id }) { ep ->
            val on = ep.id == clip.id
            // The current episode's chip is tinted and disabled. Other chips call onSelect through
            // EpisodeSelectAction.
            Text("${ep.episode}", color = if (on) Jy.accent else Color.White.copy(alpha = .8f), fontSize = Fs.caption,
                modifier = Modifier.clip(CircleShape).background(Color.White.copy(alpha = if (on) .22f else .1f))
                    .clickable(enabled = !on, onClick = EpisodeSelectAction(onSelect, ep)).padding(horizontal = 12.dp, vertical = 5.dp))
        }
    }
}

/** 单个视频（聊天里的视频卡片等打开）：循环播放，点赞、收藏、评论、合集、作者与返回。 */
@Composable
fun SingleVideoScreen(
    activeId: String, openLogin: () -> Unit, openComments: (String) -> Unit, openSeries: (String, String) -> Unit,
    openUser: (String) -> Unit, back: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<SleepClip?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val paused = remember { mutableStateOf(false) }
    val share = remember { mutableStateOf(false) }
    // loadSingleVideo returns a Result. On failure, the exception message is shown, or a generic
    // one when it has none.
    LaunchedEffect(activeId) {
        withContext(Dispatchers.IO) { loadSingleVideo(activeId) }
            .onSuccess { state.value = it }.onFailure { error.value = it.message ?: "视频加载失败" }
    }
    // Unlike the series player, logged-out users are sent to login rather than shown a toast.
    val act = { f: suspend (SleepClip, MutableState<SleepClip?>) -> Unit ->
        val c = state.value
        if (!AppState.loggedIn) openLogin() else if (c != null) scope.launch { f(c, state) }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val clip = state.value
        if (clip != null) {
            FeedPlayer(clip, true, paused.value, clip.isDramaVideo, true, null) {}
            // The episode-sheet callback does nothing here. The series callback passes this clip's
            // seriesId and id.
            VideoOverlay(clip, paused.value, { paused.value = !paused.value }, {}, { openUser(clip.uid) },
                { act { c, s -> updateSingleVideoLike(c, s) } }, { act { c, s -> updateSingleVideoCollect(c, s) } },
                { openComments(clip.id) }, { share.value = true }, { openSeries(clip.seriesId, clip.id) }, { act { c, s -> toggleClipFollow(c, s) } })
        } else Box(Modifier.align(Alignment.Center)) {
            // Shows the spinner until either a clip or an error message arrives.
            error.value?.let { Text(it, color = Color.White.copy(alpha = .8f), fontSize = Fs.footnote) } ?: IosSpinner()
        }
        ChromeButton(onClick = back, modifier = Modifier.padding(top = LocalStatusTop.current + 8.dp, start = 12.dp)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBackIos, "返回", Modifier.size(16.dp), tint = ChromeGlyph)
        }
    }
    val clip = state.value
    if (share.value && clip != null) ShareSheet(ShareCard("video", clip.id, clip.title, clip.thumb)) { share.value = false }
}

internal fun setSingleVideoClip(state: MutableState<SleepClip?>, clip: SleepClip) { state.value = clip }

/** 播放页上的圆形半透明按钮（返回 / 关闭）。 */
@Composable
internal fun ChromeButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Clip comes before clickable, so the ripple stays inside the 34 dp circle.
    Box(modifier.size(34.dp).clip(CircleShape).background(Color.White.copy(alpha = .14f)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center) { content() }
}

/** ChromeButton 里图标的颜色 */
internal val ChromeGlyph = Color.White

@Composable
internal fun CloseGlyph(glyph: Color) = Icon(Icons.Filled.Close, "关闭", Modifier.size(16.dp), tint = glyph)

/** 夜间渐变铺底 */
@Composable
internal fun NightBackground() = Box(Modifier.fillMaxSize().background(Jy.night))

/** 我的追剧：点按进合集页，长按取消追剧。 */
@Composable
fun MyFollowSeriesScreen(open: (seriesId: String) -> Unit) {
    val scope = rememberCoroutineScope()
    val series = remember { mutableStateOf(emptyList<JSONObject>()) }
    val loading = remember { mutableStateOf(true) }
    // Loading clears only after the list has been assigned.
    LaunchedEffect(Unit) { series.value = withContext(Dispatchers.IO) { loadFollowSeries() }; loading.value = false }
    Screen("我的追剧") {
        // An empty list covers both states, and loading picks spinner or empty message.
        if (series.value.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (loading.value) IosSpinner() else EmptyState("还没有追的剧", "在合集页点「追剧」，更新不错过", Icons.Outlined.VideoLibrary)
        } else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(series.value, key = { it.str("id") }) { s ->
                val id = s.str("id")
                // A long press offers unfollow through UnfollowSeriesAction, which receives the
                // list state. A tap opens the series with this id.
                Pressable(listOf(MenuItem("取消追剧", Icons.Outlined.BookmarkRemove, true, onClick = UnfollowSeriesAction(scope, id, series))),
                    OpenSeriesAction(open, id)) {
                    Row(Modifier.fillMaxWidth().glassCard(12.dp).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        RemoteImage(s.str("cover"), Modifier.size(64.dp, 86.dp), 8.dp)
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(s.str("title"), color = Jy.text, fontSize = Fs.subheadline, fontWeight = FontWeight.SemiBold)
                            Text(s.str("intro"), color = Jy.text2, fontSize = Fs.footnote, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // The episode count shows only when the field is positive.
                            if (s.num("episodes") > 0) Text("共 ${s.num("episodes")} 集", color = Jy.faint, fontSize = Fs.caption)
                        }
                    }
                }
            }
        }
    }
}

/** 我的视频（kind "video"，长按删除）/ 我的收藏（"collect"，长按取消收藏）；点按在本页播放。 */
@Composable
fun MyVideosScreen(kind: String) {
    // Any kind other than "collect" is treated as the user's own videos.
    val collect = kind == "collect"
    val scope = rememberCoroutineScope()
    val videos = remember { mutableStateOf(emptyList<SleepClip>()) }
    val loading = remember { mutableStateOf(true) }
    val playing = remember { mutableStateOf<SleepClip?>(null) }
    // Only page 1 is requested. A failure shows its message and leaves the list empty.
    LaunchedEffect(kind) {
        videos.value = withContext(Dispatchers.IO) { runCatching { VideoApi.mine(kind, 1) } }
            .onFailure { AppState.show(it.message ?: "加载失败") }.getOrDefault(emptyList())
        loading.value = false
    }
    Screen(if (collect) "我的收藏" else "我的视频") {
        val items = videos.value
        if (items.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (loading.value) IosSpinner() else EmptyState(if (collect) "还没有收藏视频" else "还没有发布视频", icon = Icons.Outlined.VideoLibrary)
        } else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
            // The row content is built once per list pass and invoked per index with the item
            // scope.
            val row = MyVideosItemContent(items, collect, scope, videos, playing)
            items(items.size, MyVideosKeyWrapper(SleepClip::id, items), MyVideosContentTypeWrapper(MyVideosDefaultContentType, items)) { row(this, it) }
        }
    }
    // Returning when nothing plays also skips registering the back handler, so back leaves the
    // screen as usual.
    val clip = playing.value ?: return
    // While a clip plays, back closes the player instead of the screen.
    BackHandler { playing.value = null }
    // Drawn after Screen, so the black player covers the list.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        FeedPlayer(clip, true, false, clip.isDramaVideo, true, null) {}
        ChromeButton(onClick = { playing.value = null }, modifier = Modifier.padding(top = LocalStatusTop.current + 8.dp, start = 12.dp)) {
            CloseGlyph(ChromeGlyph)
        }
    }
}

internal fun playClip(clip: SleepClip, playing: MutableState<SleepClip?>) { playing.value = clip }

/** 我的视频列表的一行：封面、标题（收藏的显示作者）、赞与评论数。 */
@Composable
internal fun MyVideoRow(clip: SleepClip, collect: Boolean) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        RemoteImage(clip.thumb, Modifier.size(72.dp, 96.dp), 8.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(clip.title, color = Jy.text, fontSize = Fs.subheadline, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The uploader line appears only in the collect list, and only when a nickname exists.
            if (collect && clip.nickname.isNotBlank()) Text("@${clip.nickname}", color = Jy.text2, fontSize = Fs.footnote)
            Text("${clip.likes} 赞 · ${clip.comments} 评论", color = Jy.faint, fontSize = Fs.caption)
        }
    }
}

/** 取消收藏（Video.addCollect 为切换）：取消后从列表移除。 */
internal suspend fun toggleCollect(clip: SleepClip, videos: MutableState<List<SleepClip>>) {
    // A null response ends in the failure toast with no change to the list.
    val info = withContext(Dispatchers.IO) { fetchCollectInfo(clip) } ?: return AppState.show("操作失败")
    // The reply gives the state after the toggle. "1" means still collected, so the row stays. Any
    // other value removes the clip: "0", for example, removes it and shows the cancelled message.
    val on = info.str("iscollect") == "1"
    if (!on) videos.value = videos.value.filter { it.id != clip.id }
    AppState.show(if (on) "已收藏" else "已取消收藏")
}
