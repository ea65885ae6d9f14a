/*
 * Builds the video tab. An outer two-page pager shows the drama list on page 0 and the recommended
 * list on page 1, and each page has its own vertical pager. Both lists live in sibling
 * MutableStates that the helpers below replace wholesale, so the pagers and overlays recompose
 * from the new values. Reload resets a list and sets its page counter to 1. Load-more asks for the
 * counter plus one and appends only clips not already shown.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.HeartBroken
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 视频 tab：合集 | 推荐 两页，各自竖滑；长按菜单（不感兴趣 / 举报 / 保存 / 连播）。 */
@Composable
fun VideoScreen(
    openLogin: () -> Unit, openComments: (String) -> Unit, openSeries: (sid: String, vid: String) -> Unit,
    openUser: (String) -> Unit, openCreator: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val rec = remember { mutableStateOf(emptyList<SleepClip>()) }
    val drama = remember { mutableStateOf(emptyList<SleepClip>()) }
    // Starts on page 1, which is the recommended list, because current reads drama only when the
    // outer page is 0.
    val feeds = rememberPagerState(initialPage = 1) { 2 }
    // The page count is a lambda over rec's value, so the pager grows as load-more appends,
    // without being recreated.
    val recPager = rememberPagerState { rec.value.size }
    val dramaPager = rememberPagerState { drama.value.size }
    // Holds the next-page counters, indexed by type (0 rec, 1 drama) and mutated in place by the
    // helpers. It is a plain array, so writes to it never trigger recomposition.
    val pages = remember { IntArray(2) }
    val loading = remember { mutableStateOf(true) }
    val paused = remember { mutableStateOf(false) }
    val autoNext = remember { mutableStateOf(Session.videoAutoNext) }
    val menu = remember { mutableStateOf(false) }
    val share = remember { mutableStateOf<SleepClip?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val swipeX = remember { mutableFloatStateOf(0f) }
    val opening = remember { mutableStateOf(false) }
    val clock = remember { VideoClock() }
    val report = remember { mutableStateOf(false) }
    val reporting = remember { mutableStateOf<SleepClip?>(null) }
    // Runs once. Both lists load in sequence, so loading stays true until the second one has also
    // returned.
    LaunchedEffect(Unit) {
        reloadPages(0, pages, rec, drama)
        reloadPages(1, pages, rec, drama)
        loading.value = false
    }
    ReloadOnPublished { reloadPages(0, pages, rec, drama); reloadPages(1, pages, rec, drama) }
    // Takes the clip from drama's pager when the outer page is 0, otherwise from rec's. getOrNull
    // yields null while a list is empty, and that keeps the menu from opening.
    val current = if (feeds.currentPage == 0) drama.value.getOrNull(dramaPager.currentPage) else rec.value.getOrNull(recPager.currentPage)
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black).padding(top = LocalStatusTop.current)) {
        val box = VideoBoxContent(current, feeds, scope, openUser, clock, swipeX, opening, paused, recPager, dramaPager, pages,
            openComments, openSeries, rec, drama, loading, autoNext, menu, share, refreshing, openCreator, openLogin)
        with(box) { invoke() }
        if (menu.value && current != null) Box(Modifier.align(Alignment.Center)) {
            ContextMenu(videoMenuItems(current, scope, rec, drama, autoNext, report, reporting), { menu.value = false }, false)
        }
    }
    // 举报原因在菜单收起后弹出（enableReport 延时打开）
    val target = reporting.value
    // Each reason closes the alert first, then reports the captured target in the screen scope.
    // Cancel and outside dismissal only close it.
    if (report.value && target != null) IosAlert("举报", "请选择举报原因", reportReasons.map { reason ->
        AlertButton(reason) { report.value = false; scope.launch { reportVideoAction(target, reason) } }
    } + AlertButton("取消", bold = true) { report.value = false }) { report.value = false }
    share.value?.let { c -> ShareSheet(ShareCard("video", c.id, c.title, c.thumb)) { share.value = null } }
}

/** 长按菜单：不感兴趣 / 举报 / 保存到相册 / 连播开关。操作在页面的 scope 里运行，菜单收起不打断。 */
@Composable
private fun videoMenuItems(
    clip: SleepClip, scope: CoroutineScope, rec: MutableState<List<SleepClip>>, drama: MutableState<List<SleepClip>>,
    autoNext: MutableState<Boolean>, report: MutableState<Boolean>, reporting: MutableState<SleepClip?>,
): List<MenuItem> {
    // Reading the context here is why this builder is composable. The save action captures it.
    val context = LocalContext.current
    return listOf(
        MenuItem("不感兴趣", Icons.Filled.HeartBroken) { scope.launch { hideSimilarContent(clip.id, rec, drama) } },
        MenuItem("举报", Icons.Filled.Flag) {
            // Logged-out users only get a toast. Otherwise the clip is stored first, so the alert
            // has a target when enableReport sets the flag.
            if (!AppState.loggedIn) AppState.show("请先登录") else { reporting.value = clip; scope.launch { enableReport(report) } }
        },
        MenuItem("保存到相册", Icons.Filled.Download) { scope.launch { saveVideoAction(context, clip.href) } },
        MenuItem(if (autoNext.value) "关闭连播" else "开启连播", Icons.Filled.Repeat, groupStart = true) {
            autoNext.value = !autoNext.value
            Session.videoAutoNext = autoNext.value
        },
    )
}

/** 两个列表里 id 相同的视频都按 patch 更新。 */
internal fun videoScreenPatch(rec: MutableState<List<SleepClip>>, drama: MutableState<List<SleepClip>>, id: String, patch: (SleepClip) -> SleepClip) {
    // Maps every entry, so a clip present in both lists, or twice in one, is patched each time it
    // appears.
    rec.value = rec.value.map { if (it.id == id) patch(it) else it }
    drama.value = drama.value.map { if (it.id == id) patch(it) else it }
}

/** 本地已删除、已拉黑作者的视频不显示。 */
private fun List<SleepClip>.visible() = filterNot { Deleted.hides(it) || Blocklist.isBlocked(it.uid) }

/** 重新加载第一页：type 0 推荐 → rec，1 合集 → drama（每个合集一条）。 */
internal suspend fun videoScreenReload(pages: IntArray, rec: MutableState<List<SleepClip>>, drama: MutableState<List<SleepClip>>, type: Int) {
    // Either way the list is replaced, not merged. Type 0 only filters, while any other type goes
    // through dedupSeries before the same filter.
    if (type == 0) rec.value = loadRecClips().visible()
    else drama.value = VideoApi.dedupSeries(loadDramaClips()).visible()
    pages[type] = 1
}

/** 追加下一页；没有新内容时页码不变，下次再试。 */
internal suspend fun videoScreenLoadMore(pages: IntArray, rec: MutableState<List<SleepClip>>, drama: MutableState<List<SleepClip>>, type: Int) {
    val next = pages[type] + 1
    // Network errors become an empty list, and hidden clips are dropped before the emptiness
    // check. A page made only of hidden clips therefore also counts as no new content.
    val more = withContext(Dispatchers.IO) { runCatching { VideoApi.list(next, type) }.getOrDefault(emptyList()) }.visible()
    // Returning before the counter moves means the same page is requested again. For example, with
    // pages[0] at 1, page 2 is retried until it yields something.
    if (more.isEmpty()) return
    pages[type] = next
    // distinctBy keeps the first occurrence, so a clip already on screen keeps its entry and the
    // copy from the new page is dropped.
    if (type == 0) rec.value = (rec.value + more).distinctBy { it.id }
    else {
        // Drama keeps one card per series, so new clips whose seriesId is already shown are
        // discarded.
        val shown = drama.value.map { it.seriesId }.toSet()
        drama.value = drama.value + VideoApi.dedupSeries(more).filter { it.seriesId !in shown }
    }
}

/** 刷新当前 tab：显示「正在刷新」，重载第一页并回到第一个视频。 */
internal suspend fun videoScreenRefresh(
    recPager: PagerState, dramaPager: PagerState, refreshing: MutableState<Boolean>,
    rec: MutableState<List<SleepClip>>, drama: MutableState<List<SleepClip>>, pages: IntArray, type: Int,
) {
    // Acts as a re-entrancy guard: a second refresh while one is running returns at once.
    if (refreshing.value) return
    refreshing.value = true
    try {
        videoScreenReload(pages, rec, drama, type)
        scrollPagerToPage(if (type == 0) recPager else dramaPager, 0)
    } finally {
        // Cleared in finally, so a failing reload still re-enables refresh. The exception itself
        // still reaches the caller.
        refreshing.value = false
    }
}

/** 从第一集看：取该合集的剧集（缓存或拉取），第一集替换当前卡片。 */
internal suspend fun loadToFirst(clip: SleepClip, rec: MutableState<List<SleepClip>>, drama: MutableState<List<SleepClip>>) {
    SeriesCache.preload(clip.seriesId)
    // A null episode list and an empty one both end in the failure toast, leaving both lists
    // untouched.
    val first = SeriesCache.episodes(clip.seriesId)?.firstOrNull() ?: return AppState.show("剧集加载失败")
    switchEpisode(first, rec, drama)
}

/** 选集：同一合集的卡片换成所选剧集（每个列表里同一视频只留一条）。 */
internal fun switchEpisode(ep: SleepClip, rec: MutableState<List<SleepClip>>, drama: MutableState<List<SleepClip>>) {
    // Every card with a series whose seriesId matches becomes ep, and then distinctBy drops the
    // repeats. For example, [A(s1), B(s2), C(s1)] with ep E of s1 becomes [E, B, E] and then [E,
    // B].
    val swap = { l: List<SleepClip> -> l.map { if (it.hasSeries && it.seriesId == ep.seriesId) ep else it }.distinctBy { it.id } }
    rec.value = swap(rec.value)
    drama.value = swap(drama.value)
}
