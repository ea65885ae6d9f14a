/*
 * Builds the community screen: a header with search and publish entry points, a tab row, and a
 * horizontal pager with one page per Feed entry. CommunityScreen creates every piece of list state
 * once: posts, page numbers, end and loaded flags, the sex and distance filters, header data and
 * overlay targets. It passes those same objects down through CommunityScreenContent to each pager
 * page, so a write made anywhere is seen by every reader. Settled page changes go to
 * CommunityScreenCollector, and a publish event reloads the feeds that already loaded. Each feed's
 * list is drawn by the CommunityScreenContent class, which starts next-page loading when its last
 * row is composed.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.enums.EnumEntries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws one feed's list as an object that is itself a composable BoxScope lambda, so it can be
 * passed wherever such content is expected; the BoxScope argument goes unused. It holds references
 * to the screen's shared maps and states, so the per-row actions it builds write straight into
 * them.
 */
internal class CommunityScreenContent(
    private val feed: Feed,
    private val scope: CoroutineScope,
    private val onPost: (String) -> Unit,
    private val onTopic: (String, String) -> Unit,
    private val list: List<Post>,
    private val onUser: (String) -> Unit,
    private val onLogin: () -> Unit,
    private val loaded: SnapshotStateMap<Feed, Boolean>,
    private val featured: MutableState<List<PostComment>>,
    private val labels: MutableState<List<Pair<String, String>>>,
    private val opening: MutableState<String?>,
    private val posts: SnapshotStateMap<Feed, List<Post>>,
    private val viewer: MutableState<Pair<Post, Int>?>,
    private val video: MutableState<Post?>,
    private val share: MutableState<Post?>,
    private val ended: SnapshotStateMap<Feed, Boolean>,
    private val pages: SnapshotStateMap<Feed, Int>,
    private val sex: MutableIntState,
    private val distance: MutableIntState,
    private val nearby: MutableState<List<NearUser>>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(pull: BoxScope) {
        // Remembered at this call site, so scroll position survives recomposition while this page
        // stays composed.
        val state = rememberLazyListState()
        // A reload that puts a new post first (one just published) would leave it above the top row, which the
        // list keeps by key: at the top of the list, scroll up to show it.
        LaunchedEffect(list.firstOrNull()?.id) { if (state.firstVisibleItemIndex <= 1) state.scrollToItem(0) }
        LazyColumn(
            Modifier.fillMaxSize(),
            state,
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header shows only on the Recommend feed and only once featured comments or
            // labels hold data; both start empty and are filled asynchronously by CommunityScreen,
            // and reading .value here recomposes the list when they arrive.
            if (feed == Feed.Recommend && (featured.value.isNotEmpty() || labels.value.isNotEmpty())) item {
                CommunityHeaderItem(scope, onPost, onTopic, featured, opening, labels).run { Content() }
            }
            // Requires loaded[feed] to be exactly true, so an empty list before the first load
            // finishes (key missing or false) shows no placeholder.
            if (list.isEmpty() && loaded[feed] == true) item { EmptyCard() }
            // Rows are keyed by post id so they keep their position and state across reloads;
            // LazyColumn requires unique keys, so two posts with the same id in one list would
            // throw.
            items(list.size, key = { list[it].id }) { index ->
                val row = list[index]
                // Every callback is a fresh action object bound to this row's post and to the
                // shared state it needs to change.
                DynamicRow(
                    post = row,
                    onLike = LikeAction(row, scope, posts),
                    onClick = OpenPostAction(row, onPost),
                    onImage = ViewerAction(row, viewer),
                    onUser = UserAction(onUser, row),
                    onLogin = onLogin,
                    onVideo = VideoAction(row, video),
                    onShare = ShareAction(row, share),
                )
                // Reaching the last post triggers loading of the next page
                if (row.id == list.lastOrNull()?.id) {
                    // Keyed on the post id, so the effect runs once per distinct last post; when a
                    // page appends, the new last row starts its own effect and this row's effect
                    // leaves composition and is cancelled.
                    LaunchedEffect(row.id) {
                        // The action gets the effect's own CoroutineScope as its argument,
                        // alongside the screen scope and the paging, filter and nearby state.
                        LoadMoreAction(feed, ended, pages, scope, posts, sex, distance, nearby)(this)
                    }
                }
            }
        }
    }
}

/**
 * Lays out the header, tabs and pager, and forwards every shared state unchanged to
 * CommunityPagerContent for each page.
 */
@Composable
internal fun CommunityScreenContent(
    pager: PagerState,
    feeds: EnumEntries<Feed>,
    scope: CoroutineScope,
    onSearch: () -> Unit,
    onPublish: () -> Unit,
    onLogin: () -> Unit,
    onUser: (String) -> Unit,
    onChat: (String, String) -> Unit,
    posts: SnapshotStateMap<Feed, List<Post>>,
    nearby: MutableState<List<NearUser>>,
    blockVersion: Int,
    loading: MutableState<Boolean>,
    sex: MutableIntState,
    distance: MutableIntState,
    pages: SnapshotStateMap<Feed, Int>,
    ended: SnapshotStateMap<Feed, Boolean>,
    loaded: SnapshotStateMap<Feed, Boolean>,
    refreshing: MutableState<Boolean>,
    onPost: (String) -> Unit,
    onTopic: (String, String) -> Unit,
    featured: MutableState<List<PostComment>>,
    labels: MutableState<List<Pair<String, String>>>,
    opening: MutableState<String?>,
    viewer: MutableState<Pair<Post, Int>?>,
    video: MutableState<Post?>,
    share: MutableState<Post?>,
) {
    // The top padding from LocalStatusTop.current pushes the whole column below the status bar.
    Column(Modifier.fillMaxSize().padding(top = LocalStatusTop.current)) {
        // Header: title, search field and publish button
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "\u793e\u533a",
                color = Jy.text,
                fontSize = Fs.title2,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.width(10.dp))
            // The search field is only a clickable pill that calls onSearch; weight(1f) gives it
            // all the width left between the title and the publish icon.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(CircleShape)
                    .background(Jy.cardSoft)
                    .clickable { onSearch() }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Filled.Search,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = Jy.faint
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "\u641c\u7d22\u8bdd\u9898/\u7528\u6237",
                    color = Jy.faint,
                    fontSize = Fs.subheadline,
                    maxLines = 1
                )
            }
            Spacer(Modifier.width(10.dp))
            // The login check reads AppState.loggedIn at click time, so a login made later takes
            // effect on the next tap without recomposition.
            Icon(
                SquarePencil,
                contentDescription = "\u53d1\u5e03",
                modifier = Modifier
                    .size(24.dp)
                    .clickable {
                        // Publishing requires a logged-in user
                        if (AppState.loggedIn) onPublish() else onLogin()
                    },
                tint = Jy.primarySoft
            )
        }
        // A tab tap animates the pager in the screen scope; the tabs highlight pager.currentPage,
        // which changes mid-swipe, while loading follows settledPage.
        CommunityTabs(pager, feeds.map { it.title }) { index: Int ->
            scope.launch { pager.animateScrollToPage(index) }
        }
        // beyondViewportPageCount = 1 keeps the neighbouring page composed, so its list state and
        // effects stay alive one page away.
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = 1
        ) { page: Int ->
            CommunityPagerContent(
                page = page,
                feeds = feeds,
                pager = pager,
                scope = scope,
                onLogin = onLogin,
                onUser = onUser,
                onChat = onChat,
                posts = posts,
                nearbyState = nearby,
                blockVersion = blockVersion,
                loadingState = loading,
                sexState = sex,
                distanceState = distance,
                pages = pages,
                ended = ended,
                loaded = loaded,
                refreshingState = refreshing,
                onPost = onPost,
                onTopic = onTopic,
                featuredState = featured,
                labelsState = labels,
                openingState = opening,
                viewerState = viewer,
                videoState = video,
                shareState = share,
            )
        }
    }
}

/** 顶部分栏：当前页标题加粗并带下划线，点按切页 */
@Composable
internal fun CommunityTabs(pager: PagerState, titles: List<String>, onSelect: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // selected compares against currentPage, so the highlight moves as soon as a swipe passes
        // the halfway point, before the pager settles.
        titles.forEachIndexed { index, title ->
            val selected = pager.currentPage == index
            Column(
                Modifier.clickable { onSelect(index) }.padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    title,
                    color = if (selected) Jy.text else Jy.faint,
                    fontSize = if (selected) Fs.headline else Fs.subheadline,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
                Spacer(Modifier.height(4.dp))
                // The underline box is always laid out and only turns transparent, so selected and
                // unselected tabs keep the same height.
                Box(
                    Modifier.width(16.dp).height(3.dp).clip(CircleShape)
                        .background(if (selected) Jy.primarySoft else Color.Transparent)
                )
            }
        }
    }
}

/** 发布图标：方框 + 斜放的笔 */
val SquarePencil: ImageVector by lazy {
    // Built once, on first use, by the lazy delegate; the viewport matches the 24 dp size, so path
    // coordinates map one to one to dp.
    ImageVector.Builder("squarePencil", 24.dp, 24.dp, 24f, 24f).apply {
        // The white stroke is only a base colour; Icon's tint recolours it, as with Jy.primarySoft
        // here.
        path(stroke = SolidColor(Color.White), strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
            // The frame runs from (11,4) round the left, bottom and right to (20,13), leaving the
            // top-right corner open for the pen.
            moveTo(11f, 4f); lineTo(6f, 4f); arcTo(2f, 2f, 0f, false, false, 4f, 6f); lineTo(4f, 18f)
            arcTo(2f, 2f, 0f, false, false, 6f, 20f); lineTo(18f, 20f); arcTo(2f, 2f, 0f, false, false, 20f, 18f); lineTo(20f, 13f)
            // The pen is a separate closed subpath, a slanted quad from (17.5,3.5) down to the tip
            // near (8.5,15.5).
            moveTo(17.5f, 3.5f); lineTo(20.5f, 6.5f); lineTo(12f, 15f); lineTo(8.5f, 15.5f); lineTo(9f, 12f); close()
        }
    }.build()
}

/** 加载完成但没有内容时的占位卡 */
@Composable
internal fun EmptyCard() = EmptyState("这里还没有动态", "下拉刷新看看，或者发布第一条吧", Icons.Outlined.Forum)

/**
 * 社区页：推荐/最新/关注/星空四栏。所有列表状态都挂在这里，翻到某栏时首次加载，
 * 上面叠看图、视频与转发层。
 */
@Composable
fun CommunityScreen(
    openPost: (String) -> Unit,
    openLogin: () -> Unit,
    openSearch: () -> Unit,
    openPublish: () -> Unit,
    openUser: (String) -> Unit,
    openTopic: (id: String, name: String) -> Unit,
    openChat: (uid: String, name: String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val feeds = Feed.entries
    val pager = rememberPagerState { feeds.size }
    // These maps are keyed by Feed; a feed with no entry has stored nothing yet, and checks such
    // as loaded[it] == true treat a missing key as not loaded.
    val posts = remember { mutableStateMapOf<Feed, List<Post>>() }
    val pages = remember { mutableStateMapOf<Feed, Int>() }
    val ended = remember { mutableStateMapOf<Feed, Boolean>() }
    val loaded = remember { mutableStateMapOf<Feed, Boolean>() }
    val nearby = remember { mutableStateOf(emptyList<NearUser>()) }
    val loading = remember { mutableStateOf(false) }
    // Both filters start at 0 and are the same int state objects handed to the collector, reloads
    // and load-more actions, so a change is seen by all of them.
    val sex = remember { mutableIntStateOf(0) }
    val distance = remember { mutableIntStateOf(0) }
    val refreshing = remember { mutableStateOf(false) }
    val featured = remember { mutableStateOf(emptyList<PostComment>()) }
    val labels = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    val opening = remember { mutableStateOf<String?>(null) }
    val viewer = remember { mutableStateOf<Pair<Post, Int>?>(null) }
    val video = remember { mutableStateOf<Post?>(null) }
    val share = remember { mutableStateOf<Post?>(null) }
    // Keyed on Unit, so it runs once while the screen stays in composition; the two loads run one
    // after the other on IO, so labels wait for featured, and a throw from the first ends the
    // effect before labels load.
    LaunchedEffect(Unit) {
        featured.value = withContext(Dispatchers.IO) { loadFeaturedComments() }
        labels.value = withContext(Dispatchers.IO) { loadDynamicLabels() }
    }
    // snapshotFlow emits the current settled page at once and then only on change, so the starting
    // page is handed to the collector as soon as the screen opens.
    LaunchedEffect(pager) {
        snapshotFlow { pager.settledPage }
            .collect(CommunityScreenCollector(feeds, posts, loaded, nearby, loading, pages, ended, sex, distance))
    }
    // After a publish, only feeds already marked loaded are reloaded, and Nearby never is; feeds
    // not yet opened keep their state for their first visit.
    ReloadOnPublished {
        feeds.filter { it != Feed.Nearby && loaded[it] == true }.forEach { reload(pages, ended, posts, loaded, sex, distance, nearby, it) }
    }
    // Blocklist.version goes down as a plain Int read at this composition, not as a state object.
    CommunityScreenContent(
        pager, feeds, scope, openSearch, openPublish, openLogin, openUser, openChat, posts, nearby,
        Blocklist.version, loading, sex, distance, pages, ended, loaded, refreshing, openPost, openTopic,
        featured, labels, opening, viewer, video, share,
    )
    // Composed after the content, so the image viewer, video and share layers draw above the
    // pager.
    PostOverlays(viewer, video, share, openUser)
}
