/*
 * Builds the vertical short-video feed. FeedPager puts one clip per page in a VerticalPager, adds
 * pull-to-refresh on page 0 through nested scroll, and shows an episode bar for series clips.
 * FeedPlayer owns one ExoPlayer per clip href, plays it only while active and not paused, and
 * reports position into a shared VideoClock. Scrubber reads that clock and seeks through the
 * clock.seek lambda that FeedPlayer installs. VideoOverlay draws the gesture layer and side
 * buttons above a clip, and ProfilePeek shows the author card while a left swipe is in progress.
 */
package com.nortetix.sleep

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/** 竖滑视频流：每页一个视频；顶部下拉刷新，翻到末尾加载下一页，当前是合集视频时底部显示选集条。 */
@Composable
internal fun FeedPager(
    items: List<SleepClip>, pager: PagerState, active: Boolean, paused: Boolean, autoNext: Boolean, clock: VideoClock,
    onTogglePause: () -> Unit, onMenu: () -> Unit, onRetry: () -> Unit, onUser: (SleepClip) -> Unit,
    onPlaySeries: (SleepClip) -> Unit, onPickEpisode: (SleepClip) -> Unit, onComments: (SleepClip) -> Unit,
    onShare: (SleepClip) -> Unit, onSeries: (SleepClip) -> Unit, onRefresh: () -> Unit, onFavorite: (SleepClip) -> Unit,
    onLike: (SleepClip) -> Unit, onFollow: (SleepClip) -> Unit, onLoadMore: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // 当前页变化：到末页时加载下一页，合集视频预取剧集
    LaunchedEffect(pager, items) { snapshotFlow { pager.currentPage }.collect(FeedPagerPreloadCollector(items, onLoadMore)) }
    // The remembered connection below outlives recompositions, so it reads the latest onRefresh
    // through this.
    val refresh by rememberUpdatedState(onRefresh)
    val pullPx = with(LocalDensity.current) { 80.dp.toPx() }
    // 第一页继续下拉（翻页器未消耗的位移）累计超过 80dp，松手即刷新
    val pull = remember(pager) {
        object : NestedScrollConnection {
            var pulled = 0f
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // Counts only finger scroll on page 0 that the pager left unused, that is, pulling
                // down past the top.
                if (source == NestedScrollSource.UserInput && pager.currentPage == 0 && available.y > 0f) pulled += available.y
                // Consumes nothing, so the pull does not change other scrolling.
                return Offset.Zero
            }
            override suspend fun onPreFling(available: Velocity): Velocity {
                // Checked when the drag turns into a fling. At density 3 the threshold is 240 px,
                // so pulls of 100 and 150 px (250 in all) refresh.
                if (pulled > pullPx) refresh()
                // Reset every time, so each gesture is measured alone.
                pulled = 0f
                return Velocity.Zero
            }
        }
    }
    val content = FeedPagerContent(items, active, pager, paused, autoNext, clock, scope, onLoadMore, onTogglePause,
        onMenu, onUser, onLike, onFavorite, onComments, onShare, onSeries, onFollow)
    Box(Modifier.fillMaxSize()) {
        // One extra page is kept composed on each side, so the neighbours' players are built and
        // prepared before they come into view.
        VerticalPager(pager, Modifier.fillMaxSize().nestedScroll(pull), beyondViewportPageCount = 1) { content(this, it) }
        // getOrNull guards an empty or shorter list; the bar appears only for drama clips that
        // belong to a series.
        items.getOrNull(pager.currentPage)?.takeIf { it.isDramaVideo && it.hasSeries }?.let { clip ->
            EpisodeBar(clip, Modifier.align(Alignment.BottomCenter), onPlaySeries, onPickEpisode)
        }
    }
}

/** 选集条：「从第 1 集看」+ 横向集数（取自 SeriesCache 的预取）。 */
@Composable
private fun EpisodeBar(clip: SleepClip, modifier: Modifier, onPlaySeries: (SleepClip) -> Unit, onPickEpisode: (SleepClip) -> Unit) {
    // 预取完成后才有剧集；已缓存时 preload 立即返回
    val episodes = produceState(SeriesCache.episodes(clip.seriesId), clip.seriesId) {
        // produceState starts from the cached list and is keyed on seriesId; after preload it
        // reads the cache again.
        SeriesCache.preload(clip.seriesId)
        value = SeriesCache.episodes(clip.seriesId)
    }.value ?: return
    // Reached only when the cache held episodes; a null list returns before anything is drawn.
    Row(
        modifier.fillMaxWidth().padding(bottom = LocalTabInset.current + 10.dp).padding(horizontal = 12.dp)
            .clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = .45f)).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Starts the series via onPlaySeries with the current clip.
        Text("从头看", color = Color.White, fontSize = Fs.caption, fontWeight = FontWeight.Bold,
            modifier = Modifier.clip(CircleShape).background(Jy.primary).clickable { onPlaySeries(clip) }.padding(horizontal = 10.dp, vertical = 4.dp))
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            episodes.forEach { ep ->
                val on = ep.id == clip.id
                // The episode whose id matches the current clip is highlighted and cannot be
                // tapped.
                Text("第${ep.episode}集", color = if (on) Jy.accent else Color.White.copy(alpha = .8f), fontSize = Fs.caption,
                    modifier = Modifier.clip(CircleShape).background(Color.White.copy(alpha = if (on) .22f else .1f))
                        .clickable(enabled = !on) { onPickEpisode(ep) }.padding(horizontal = 10.dp, vertical = 4.dp))
            }
        }
    }
}

/** 单个视频的播放器（media3）：仅在 active 且未暂停时播放；loop 时单曲循环，否则播完调 onEnded。 */
@Composable
internal fun FeedPlayer(clip: SleepClip, active: Boolean, paused: Boolean, drama: Boolean, loop: Boolean, clock: VideoClock?, onEnded: () -> Unit) {
    val context = LocalContext.current
    // These three are keyed on href, so a new clip starts not ready, not failed, with the 9:16
    // default ratio.
    val ready = remember(clip.href) { mutableStateOf(false) }
    val failed = remember(clip.href) { mutableStateOf(false) }
    val ratio = remember(clip.href) { mutableFloatStateOf(9f / 16f) }
    // Built and prepared during composition; the href goes through Api.abs before it is set as the
    // media item.
    val player = remember(clip.href) {
        ExoPlayer.Builder(context).build().apply { setMediaItem(MediaItem.fromUri(Api.abs(clip.href))); prepare() }
    }
    // 先登记释放，后登记监听：离开时先移除监听再释放
    DisposableEffect(player) { FeedPlayerReleaseDisposable(player) }
    // The listener is registered once per player, so it reaches the current onEnded through this
    // state.
    val ended by rememberUpdatedState(onEnded)
    DisposableEffect(player) {
        // The listener gets the ready, ratio and failed holders to write to and calls ended at the
        // end of a clip.
        val listener = FeedPlayerListener(ready, ratio, failed, player) { ended() }
        player.addListener(listener)
        FeedPlayerListenerDisposable(player, listener)
    }
    // Runs after each composition, so loop, active and paused always carry over to the player.
    SideEffect {
        player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        // Neighbour pages stay prepared but paused; only the visible, unpaused page plays.
        player.playWhenReady = active && !paused
    }
    // 出错的视频再次翻到时重新加载
    LaunchedEffect(player, active) { if (active && failed.value) { failed.value = false; player.prepare() } }
    // Without a clock nothing polls. Seek turns seconds into milliseconds, e.g. 12.5 becomes
    // 12500.
    if (clock != null) LaunchedEffect(player, clock) {
        clock.seek = { t -> player.seekTo((t * 1000).toLong()) }
        // Loops until the effect is cancelled by leaving composition or a new player or clock.
        while (true) {
            // Skipped while scrubbing, so the bar follows the finger rather than the playback
            // position.
            if (!clock.scrubbing) {
                clock.time = player.currentPosition / 1000f
                // Duration can be negative before it is known; it is clamped to 0, and Scrubber
                // then shows no progress.
                clock.duration = player.duration.coerceAtLeast(0L) / 1000f
            }
            // Position is refreshed four times a second.
            delay(250)
        }
    }
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        // 合集与竖屏视频铺满，横屏视频完整显示
        val zoom = drama || ratio.floatValue < .7f
        // Zoom fills the screen and crops; fit shows the whole frame. A 9:16 clip (0.5625) zooms,
        // a 16:9 clip (1.78) fits unless it is a drama.
        AndroidView(
            factory = { PlayerView(it).apply { useController = false; this.player = player } },
            modifier = Modifier.fillMaxSize(),
            update = {
                it.player = player
                it.resizeMode = if (zoom) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
            },
        )
        // The thumbnail covers the black view until the first frame is ready.
        if (!ready.value && clip.thumb.isNotBlank()) RemoteImage(clip.thumb, Modifier.fillMaxSize(), 0.dp)
        if (failed.value) Text("视频加载失败", color = Color.White.copy(alpha = .8f), fontSize = Fs.footnote)
    }
}

/** 视频上层：单击暂停、长按菜单、双击点赞（飘心），右侧头像/点赞/评论/收藏/分享，底部作者、标题与合集入口。 */
@Composable
internal fun VideoOverlay(
    clip: SleepClip, showPaused: Boolean, onTogglePause: () -> Unit, onLongPress: () -> Unit, onProfile: () -> Unit,
    onLike: () -> Unit, onCollect: () -> Unit, onComment: () -> Unit, onShare: () -> Unit, onSeries: () -> Unit, onFollow: () -> Unit,
) {
    // One entry per double-tap heart; each heart removes itself when its animation ends.
    val hearts = remember { mutableStateListOf<Heart>() }
    val slop = LocalViewConfiguration.current.touchSlop
    // pointerInput(Unit) never restarts, so the gesture loop reads callbacks and the liked flag
    // through these states to see current values.
    val longPress = rememberUpdatedState(onLongPress)
    val tap = rememberUpdatedState(onTogglePause)
    val liked = rememberUpdatedState(clip.islike == "1")
    val like = rememberUpdatedState(onLike)
    Box(Modifier.fillMaxSize()) {
        // awaitEachGesture runs the handler once per gesture, in a loop.
        Box(Modifier.fillMaxSize().pointerInput(Unit) {
            awaitEachGesture { awaitVideoOverlayGesture(slop, hearts, longPress, tap, liked, like) }
        })
        if (showPaused) Icon(Icons.Filled.PlayArrow, "播放", Modifier.align(Alignment.Center).size(72.dp), tint = Color.White.copy(alpha = .6f))
        // key(h) keeps each heart's animation with it when earlier hearts are removed.
        hearts.forEach { h -> key(h) { FloatingHeart(h) { hearts.remove(h) } } }
        // Lifts the content 64dp when FeedPager shows the episode bar, under the same condition.
        val bottom = LocalTabInset.current + if (clip.isDramaVideo && clip.hasSeries) 64.dp else 20.dp
        Column(
            Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = bottom + 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // 58dp tall, 10dp more than the avatar, so the follow badge can hang below it.
            Box(Modifier.height(58.dp)) {
                Box(Modifier.clip(CircleShape).clickable(onClick = onProfile)) { Avatar(clip.avatar, 48) }
                // Follow badge only when isfollow is not "1".
                if (clip.isfollow != "1") Icon(Icons.Filled.Add, "关注", tint = Color.White,
                    modifier = Modifier.align(Alignment.BottomCenter).size(20.dp).clip(CircleShape).background(iosRed).clickable(onClick = onFollow).padding(2.dp))
            }
            // Shows the count when positive, else the label text.
            SideButton(Icons.Filled.Favorite, "点赞", if (clip.likes > 0) "${clip.likes}" else "点赞", if (clip.islike == "1") iosRed else Color.White, onLike)
            SideButton(Icons.Filled.ChatBubble, "评论", if (clip.comments > 0) "${clip.comments}" else "评论", Color.White, onComment)
            // A collected clip shows a yellow star and "已收藏".
            SideButton(Icons.Filled.Star, "收藏", if (clip.iscollect == "1") "已收藏" else "收藏", if (clip.iscollect == "1") Color(0xFFFFCC00) else Color.White, onCollect)
            SideButton(Icons.AutoMirrored.Filled.Reply, "分享", "分享", Color.White, onShare)
        }
        Column(
            Modifier.align(Alignment.BottomStart).padding(start = 14.dp, end = 84.dp, bottom = bottom),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (clip.nickname.isNotBlank()) Text("@${clip.nickname}", color = Color.White, fontSize = Fs.callout,
                fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = onProfile))
            if (clip.title.isNotBlank()) Text(clip.title, color = Color.White.copy(alpha = .9f), fontSize = Fs.footnote, maxLines = 3, overflow = TextOverflow.Ellipsis)
            // Episode number shown only when positive.
            if (clip.hasSeries) Text(if (clip.episode > 0) "合集 · 第${clip.episode}集 ›" else "合集 ›", color = Color.White, fontSize = Fs.caption,
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Color.White.copy(alpha = .18f)).clickable(onClick = onSeries)
                    .padding(horizontal = 8.dp, vertical = 4.dp))
        }
    }
}

@Composable
private fun SideButton(icon: androidx.compose.ui.graphics.vector.ImageVector, name: String, label: String, tint: Color, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, name, Modifier.size(34.dp), tint = tint)
        Text(label, color = Color.White, fontSize = Fs.caption)
    }
}

/** 双击处飘起的红心，动画结束后自行移除。 */
@Composable
private fun FloatingHeart(h: Heart, done: () -> Unit) {
    // Runs 0 to 1 over 700 ms, then done removes the heart.
    val t = remember { Animatable(0f) }
    LaunchedEffect(h) { t.animateTo(1f, tween(700)); done() }
    val half = with(LocalDensity.current) { 40.dp.toPx() }
    // Half the 80dp size is subtracted so the heart centres on the tap; over the run it scales 1
    // to 1.4, fades out and rises 80dp.
    Icon(Icons.Filled.Favorite, null, tint = iosRed, modifier = Modifier
        .offset { IntOffset((h.at.x - half).roundToInt(), (h.at.y - half).roundToInt()) }.size(80.dp)
        .graphicsLayer { val s = 1f + t.value * .4f; scaleX = s; scaleY = s; alpha = 1f - t.value; translationY = -t.value * 2 * half })
}

/** 左滑时从右侧露出的作者卡片。 */
@Composable
internal fun ProfilePeek(clip: SleepClip?, swipeX: Float, width: Float) {
    // Draws nothing without a clip or unless the swipe goes left.
    if (clip == null || swipeX >= 0f) return
    Box(Modifier.fillMaxSize().background(Jy.bgMid), contentAlignment = Alignment.CenterEnd) {
        // Alpha is three times the swiped fraction, capped at 1: on a 1080 px width, -180 px gives
        // 0.5 and -360 px or more gives 1.
        Column(
            Modifier.fillMaxHeight().padding(end = 24.dp).graphicsLayer { alpha = (-swipeX / width * 3f).coerceIn(0f, 1f) },
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        ) {
            Avatar(clip.avatar, 72)
            Text(clip.nickname.ifBlank { "TA的主页" }, color = Jy.text, fontSize = Fs.headline, fontWeight = FontWeight.SemiBold)
            Text("继续左滑进入主页", color = Jy.text2, fontSize = Fs.footnote)
        }
    }
}

/** 贴底进度条：拖动时加粗并显示时间，松手跳转。 */
@Composable
internal fun Scrubber(clock: VideoClock, modifier: Modifier) {
    val total = clock.duration
    // Clamped to 0..1; 0 while the duration is unknown.
    val progress = if (total > 0f) (clock.time / total).coerceIn(0f, 1f) else 0f
    Column(modifier.fillMaxWidth().padding(bottom = LocalTabInset.current), horizontalAlignment = Alignment.CenterHorizontally) {
        // The time is shown only while dragging.
        if (clock.scrubbing) Text("${clockText(clock.time)} / ${clockText(total)}", color = Color.White, fontSize = Fs.title3,
            fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 16.dp))
        // 20dp touch strip around a thin bar; scrubDrag handles each gesture with the clock.
        Box(Modifier.fillMaxWidth().height(20.dp).pointerInput(clock) { awaitEachGesture { scrubDrag(clock) } }, contentAlignment = Alignment.BottomStart) {
            val h = if (clock.scrubbing) 4.dp else 2.dp
            Box(Modifier.fillMaxWidth().height(h).background(Color.White.copy(alpha = .25f)))
            // Filled part is the progress fraction of the width.
            Box(Modifier.fillMaxWidth(progress).height(h).background(Color.White.copy(alpha = .85f)))
        }
    }
}

/**
 * Whole seconds as mm:ss, e.g. 125.7 gives "02:05"; minutes are not wrapped, so 100 minutes shows
 * three digits.
 */
private fun clockText(sec: Float): String = sec.toInt().let { "%02d:%02d".format(it / 60, it % 60) }

/** 胶囊「重试」按钮 */
@Composable
internal fun CapsuleRetry(onClick: () -> Unit) {
    // Translucent capsule button that calls onClick.
    Text("重试", color = Color.White, fontSize = Fs.subheadline, modifier = Modifier.clip(CircleShape)
        .background(Color.White.copy(alpha = .18f)).clickable(onClick = onClick).padding(horizontal = 22.dp, vertical = 8.dp))
}
