/*
 * Starts the app: the activity runs a fixed series of singleton setups and then composes
 * NortetixRoot, which owns the navigation controller and the route graph. NortetixRoot works out
 * the current route, whether the tab bar shows (hidden on full-screen routes and while the
 * keyboard is up) and which tab is active, and hands the nav controller and insets to child
 * screens through composition locals. routes() maps each route string to a screen or a
 * bottom-sheet dialog and turns screen callbacks into navigate calls. Transitions are chosen per
 * pair of back-stack entries: a move between two tab routes is a hard cut, and any other move
 * slides horizontally.
 */
package com.nortetix.sleep

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.dialog
import androidx.navigation.navArgument
import kotlinx.coroutines.launch
/**
 * Single activity that hosts the whole Compose UI and owns the ambient sound engine for its
 * lifetime.
 */
class MainActivity : ComponentActivity() {
    /**
     * One engine per activity instance, passed down to NortetixRoot and the radio screen, and
     * stopped in onDestroy.
     */
    private val engine = AmbientEngine()

    override fun onCreate(savedInstanceState: Bundle?) {
        // 沉浸式：状态栏 / 导航栏透明，内容延伸到边缘
        enableEdgeToEdge(SystemBarStyle.dark(android.graphics.Color.TRANSPARENT), SystemBarStyle.dark(android.graphics.Color.TRANSPARENT))
        // Edge-to-edge is configured before super.onCreate, and every setup call below finishes
        // before setContent, so the first composition runs only after all of them.
        super.onCreate(savedInstanceState)
        // These calls run in this exact order on the main thread, and Im.loginCurrent comes after
        // Im.setup.
        Session.init(this)
        WechatPay.init(this)
        Im.setup(this)
        AppState.boot()
        Im.loginCurrent()
        // 后台加载底图，异常忽略
        Thread { runCatching { Backdrop.load() } }.start()
        setContent { JyRoot { NortetixRoot(engine) } }
    }

    override fun onDestroy() {
        // The engine is stopped before the superclass tears the activity down.
        engine.stopAll()
        super.onDestroy()
    }
}

// 底部导航五个 Tab（社区/电台/视频/消息/我的）。
private val tabs = listOf(
    Tab("community", "社区", moonStars),
    Tab("radio", "电台", Icons.Filled.GraphicEq),
    Tab("video", "视频", Icons.Filled.PlayCircle),
    Tab("message", "消息", Icons.Filled.Forum),
    Tab("profile", "我的", Icons.Filled.Person),
)
/**
 * Route set used to test membership in isTabSwitch, activeTab, the floating-ball condition and the
 * tab bar.
 */
private val tabRoutes = tabs.map { it.route }.toSet()
// 全屏路由：不显示底栏。
private val fullScreenRoutes = setOf(
    "clip/{id}", "seriesplay/{sid}/{vid}",
)

// 抽屉类 Dialog 属性：不用平台默认宽度，不按系统窗口边衬布局。
private val sheetProps = androidx.compose.ui.window.DialogProperties(
    usePlatformDefaultWidth = false,
    decorFitsSystemWindows = false,
)

// 底栏切 Tab：零时长淡变，即路由硬切。
private const val TAB_TRANSITION_DUR = 0

// 切到某个 Tab：回到起始页时保存状态，单例启动并恢复该 Tab 的状态。
private fun NavHostController.selectTab(route: String) {
    // Pops back to the start destination (community) and saves the state of what was popped,
    // launches the target at most once on top, and restores any state saved earlier for that tab.
    // For example, from community → radio → channels, selecting profile saves the radio branch;
    // selecting radio later brings back channels.
    navigate(route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Root composable: it derives UI state from the back stack and window insets on every
 * recomposition, then lays out the NavHost with the overlays drawn above it.
 */
@Composable
internal fun NortetixRoot(engine: AmbientEngine) {
    val nav = androidx.navigation.compose.rememberNavController()
    val back = nav.currentBackStackEntryAsState()
    // 软键盘弹出时隐藏底栏。
    val density = LocalDensity.current
    // Status-bar and navigation-bar heights come as Dp, while the keyboard height is taken in
    // pixels only to test whether it is nonzero.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val imeBottom = WindowInsets.ime.getBottom(density)
    val imeVisible = imeBottom > 0
    // Before the first back-stack entry exists, the route counts as community.
    val route = back.value?.destination?.route ?: "community"
    // destination.route is the route pattern, so any clip/{id} or seriesplay/{sid}/{vid} entry
    // matches fullScreenRoutes regardless of its arguments.
    val tabVisible = route !in fullScreenRoutes && !imeVisible
    // 当前所属 Tab：取返回栈中最靠顶的 Tab 路由，没有则为 community。
    val activeTab = remember(back.value) {
        nav.currentBackStack.value
            .lastOrNull { it.destination.route in tabRoutes }
            ?.destination?.route ?: "community"
    }

    // 外链入口：空请求进「会员参与区」，否则进对应抓取页。
    val pending = GrabEntry.request
    // The request is cleared before navigating so it is handled once. A blank string opens tasks,
    // and a value "x" opens grab/x.
    LaunchedEffect(pending) {
        if (pending != null) {
            GrabEntry.request = null
            nav.navigate(if (pending.isBlank()) "tasks" else "grab/" + pending)
        }
    }

    // 登录态变化时刷新安全中心状态。
    val loggedIn = AppState.loggedIn
    // Runs once on first composition and again each time the login flag changes.
    LaunchedEffect(loggedIn) {
        SafetyCenter.refresh()
    }

    val life = androidx.lifecycle.compose.LocalLifecycleOwner.current
    val lifeScope = rememberCoroutineScope()
    val appCtx = LocalContext.current.applicationContext
    // Keyed on the lifecycle owner: when the owner changes or the root leaves composition, the
    // observer is removed. The two refreshes run in separate coroutines on the root's scope, so
    // one does not wait for the other, and both are cancelled when the root is disposed.
    DisposableEffect(life) {
        val obs = androidx.lifecycle.LifecycleEventObserver { _, e ->
            // 回到前台时后台刷新。
            if (e == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                lifeScope.launch { ResumeRefresh.refreshOnResume() }
                lifeScope.launch { ResumeRefresh.refreshOnResumeWith(appCtx) }
            }
        }
        life.lifecycle.addObserver(obs)
        onDispose { life.lifecycle.removeObserver(obs) }
    }

    // Child screens read the nav controller and insets from these locals. The bottom inset is the
    // tab bar's reserved space while the bar shows, and only the navigation-bar height otherwise.
    CompositionLocalProvider(
        LocalNav provides nav,
        LocalStatusTop provides statusTop,
        // 底栏可见时正文底部按底栏留出占位，否则只留导航栏高度。
        LocalTabInset provides if (tabVisible) TabBarMetrics.contentInset(bottomInset) else bottomInset,
    ) {
    // The container is filled with the fixed bgTop color, not the time-based Jy.bg, so this color
    // shows behind screens that draw nothing.
    Box(Modifier.fillMaxSize().background(Jy.bgTop)) {
        // Each transition lambda receives the outgoing (initialState) and incoming (targetState)
        // entries, which the helpers below compare to choose a cut or a slide.
        NavHost(
            nav,
            startDestination = "community",
            Modifier.fillMaxSize(),
            enterTransition = { pushIn(initialState, targetState) },
            exitTransition = { pushOut(initialState, targetState) },
            popEnterTransition = { popIn(initialState, targetState) },
            popExitTransition = { popOut(initialState, targetState) },
        ) {
            // All destinations are registered in routes().
            routes(nav, engine)
        }

        // Declared after the NavHost in the same Box, so the tab bar draws above page content.
        if (tabVisible) GlassTabBar(activeTab, bottomInset) { r -> nav.selectTab(r) }

        // 推广悬浮球：仅在社区/电台/消息/我的显示。
        PromoFloatBall(route in tabRoutes && route != "video") { pid ->
            if (!AppState.loggedIn) nav.navigate("login") else GrabEntry.open(pid)
        }

        // 发布横幅
        PublishBanner()

        // 处罚公示：有处罚通知时弹出，可跳转申诉。
        SafetyCenter.notice?.let { n ->
            PunishNoticeDialog(n) { nav.navigate("appeal") }
        }

        // 有更新信息时弹更新提示。
        AppUpdate.info?.let { u ->
            AppUpdateDialog(u)
        }

        // Declared last, so toasts draw above the tab bar, the floating ball and the dialogs
        // declared before it.
        ToastHost(this)
    }
    }
}

// 页面推入/退出的水平滑动规格。
private val pushSpec = tween<IntOffset>(350, easing = FastOutSlowInEasing)

/**
 * True only when both ends are tab routes: community → radio is true, while community → post/{id}
 * is false.
 */
private fun isTabSwitch(from: NavBackStackEntry, to: NavBackStackEntry): Boolean =
    from.destination.route in tabRoutes && to.destination.route in tabRoutes

// 路由转场：Tab 之间硬切，其余页面水平滑动。
private fun pushIn(from: NavBackStackEntry, to: NavBackStackEntry): EnterTransition =
    if (isTabSwitch(from, to)) fadeIn(tween(TAB_TRANSITION_DUR))
    else slideInHorizontally(pushSpec) { it }

/**
 * On a forward push the old page slides a third of its width to the left while the new page enters
 * from the full width on the right. For example, at 1080 px wide the old page ends at -360 px.
 */
private fun pushOut(from: NavBackStackEntry, to: NavBackStackEntry): ExitTransition =
    if (isTabSwitch(from, to)) fadeOut(tween(TAB_TRANSITION_DUR))
    else slideOutHorizontally(pushSpec) { -it / 3 }

/**
 * On a pop the revealed page returns from a third of its width on the left, mirroring pushOut.
 */
private fun popIn(from: NavBackStackEntry, to: NavBackStackEntry): EnterTransition =
    if (isTabSwitch(from, to)) fadeIn(tween(TAB_TRANSITION_DUR))
    else slideInHorizontally(pushSpec) { -it / 3 }

/**
 * On a pop the leaving page exits fully to the right, mirroring pushIn.
 */
private fun popOut(from: NavBackStackEntry, to: NavBackStackEntry): ExitTransition =
    if (isTabSwitch(from, to)) fadeOut(tween(TAB_TRANSITION_DUR))
    else slideOutHorizontally(pushSpec) { it }

/**
 * Title for a back-stack entry, matched on the route pattern. Some titles are taken from route
 * arguments, unmatched sub-values fall back to the last branch of their inner when, and any
 * unknown route gives an empty string. The vip title depends on the current user's VIP flag at
 * call time.
 */
fun routeTitle(e: NavBackStackEntry): String = when (e.destination.route) {
    "community" -> "近屿"
    "radio" -> "助眠电台"
    "profile" -> "我的"
    "channels" -> "唠嗑频道"
    "service" -> "客服"
    "post/{id}" -> "动态详情"
    "channel/{id}/{uid}/{name}" -> arg("name", e)
    "topic/{id}/{name}" -> arg("name", e)
    "web/{which}" -> when (arg("which", e)) { "privacy" -> "隐私政策"; "contact" -> "联系我们"; "service" -> "服务协议"; "community" -> "社区公约"; else -> "使用条款" }
    "tasks" -> "会员参与区"
    "grab/{pid}" -> "会员参与区"
    "appeal" -> "账号申诉"
    "list/{kind}" -> when (arg("kind", e)) { "series" -> "我的追剧"; "friends" -> "好友"; "fans" -> "我的粉丝"; "video" -> "我的视频"; "collect" -> "我的收藏"; "dynamic" -> "我的动态"; "address" -> "收货地址"; else -> "我的关注" }
    "vip" -> if (AppState.user?.isVip == true) "我的会员" else "开通VIP"
    "user/{uid}" -> "资料"
    "chat/{uid}/{name}" -> arg("name", e)
    "message" -> "消息"
    "wins" -> "领取记录"
    "blocklist" -> "屏蔽名单"
    else -> ""
}

// 一组字符串类型的路由参数。
private fun strArgs(vararg names: String): List<NamedNavArgument> =
    names.map { navArgument(it) { type = NavType.StringType } }

/**
 * The opener lambdas are shared by several screens, so each route string is built in one place.
 */
private fun NavGraphBuilder.routes(nav: NavHostController, engine: AmbientEngine) {
    val openLogin = { nav.navigate("login") }
    val openPost = { id: String -> nav.navigate("post/$id") }
    val openUser = { uid: String -> nav.navigate("user/$uid") }
    // The name is URI-encoded so that a name containing "/" or spaces stays a single path segment;
    // the uid and ids are inserted without encoding.
    val openChat = { uid: String, name: String -> nav.navigate("chat/$uid/${Uri.encode(name)}") }

    // The five tab destinations are plain composables, which selectTab switches between.
    composable("community") { CommunityScreen(openPost, openLogin, { nav.navigate("search") }, { nav.navigate("publish") }, openUser, { id, name -> nav.navigate("topic/$id/${Uri.encode(name)}") }, openChat) }
    composable("radio") { RadioScreen(engine, { nav.navigate("channels") }) }
    composable("video") { VideoScreen(
        openLogin = openLogin,
        openComments = { id -> nav.navigate("comments/$id") },
        openSeries = { sid, vid -> nav.navigate("seriesplay/$sid/$vid") },
        openUser = openUser,
        openCreator = { nav.navigate("publishvideo") },
    ) }
    composable("message") { MessageScreen(openLogin = openLogin, openChat = openChat, openService = { nav.navigate("service") }, openFeedback = { nav.navigate("feedback") }, openPost = openPost, openComments = { id -> nav.navigate("comments/$id") }) }
    composable("profile") { ProfileScreen(openLogin = openLogin, openVip = { nav.navigate("vip") }, openList = { nav.navigate("web/$it") }, openSelf = { nav.navigate("list/$it") }, openEdit = { nav.navigate("edit") }, openBlockList = { nav.navigate("blocklist") }, openWins = { nav.navigate("wins") }, openAppeal = { nav.navigate("appeal") }) }

    // 登录/搜索/发布/编辑/评论：底部抽屉
    dialog("login", dialogProperties = sheetProps) { SheetFrame { AuthRoute(nav) } }
    // Sheets are dialog destinations, so the page beneath stays in the back stack and visible, and
    // popping the entry closes the sheet. sheetProps lets SheetFrame handle width and insets.
    dialog("search", dialogProperties = sheetProps) { SheetFrame { SearchRoute(nav, openPost, openUser) } }
    dialog("publish", dialogProperties = sheetProps) { SheetFrame { PublishRoute(nav) } }
    dialog("publishvideo", dialogProperties = sheetProps) { SheetFrame { PublishTypeRoute(nav) } }
    dialog("edit", dialogProperties = sheetProps) { SheetFrame { EditProfileRoute(nav) } }
    // This route takes a prebuilt composable lambda from ComposableSingletonsMainActivity rather
    // than an inline one, as do the web, seriesplay, appeal, blocklist and wins routes.
    dialog("feedback", dialogProperties = sheetProps, content = ComposableSingletonsMainActivity.feedbackSheet)
    // 评论：抽屉起始高度 0.5
    dialog("comments/{id}", arguments = strArgs("id"), dialogProperties = sheetProps) { SheetFrame(0.5f) { VideoCommentsRoute(it) { openLogin() } } }
    composable("post/{id}", arguments = strArgs("id")) { PostDetail(arg("id", it), openLogin, openUser) { nav.popBackStack() } }
    composable("web/{which}", arguments = strArgs("which"), content = ComposableSingletonsMainActivity.web)
    // 列表页按 kind 分派
    composable("list/{kind}", arguments = strArgs("kind")) { p ->
        val kind = arg("kind", p)
        // video and collect share MyVideosScreen, which receives the kind. Every other kind not
        // listed, such as friends or fans, goes to PeopleScreen.
        when (kind) {
            "address" -> AddressBook()
            "series" -> MyFollowSeriesScreen { id -> nav.navigate("series/$id") }
            "video", "collect" -> MyVideosScreen(kind)
            "dynamic" -> MyDynamicsScreen(openPost)
            else -> PeopleScreen(kind, openUser)
        }
    }
    composable("vip") { VipScreen({ id -> nav.navigate("web/$id") }) }
    composable("user/{uid}", arguments = strArgs("uid")) { p ->
        val uid = arg("uid", p)
        // The chat opener reuses the uid from the route and takes only the name from the page.
        UserPage(uid, { name -> openChat(uid, name) }, openLogin, openPost)
    }
    composable("series/{id}", arguments = strArgs("id")) { p ->
        SeriesScreen(arg("id", p)) { nav.navigate("vip") }
    }
    // This route and clip/{id} are in fullScreenRoutes, so the tab bar is hidden on them.
    composable("seriesplay/{sid}/{vid}", arguments = strArgs("sid", "vid"), content = ComposableSingletonsMainActivity.seriesPlayer)
    composable("clip/{id}", arguments = strArgs("id")) { p ->
        SingleVideoScreen(
            activeId = arg("id", p),
            openLogin = openLogin,
            openComments = { id -> nav.navigate("comments/$id") },
            openSeries = { sid, vid -> nav.navigate("seriesplay/$sid/$vid") },
            openUser = openUser,
            back = { nav.popBackStack() },
        )
    }
    composable("channels") { ChannelListScreen({ id, uid, name -> nav.navigate("channel/$id/$uid/${Uri.encode(name)}") }, openLogin) }
    composable("channel/{id}/{uid}/{name}", arguments = strArgs("id", "uid", "name")) { p ->
        ChannelChatScreen(arg("id", p), arg("uid", p), arg("name", p), openLogin, { nav.popBackStack() })
    }
    composable("topic/{id}/{name}", arguments = strArgs("id", "name")) { p ->
        TopicScreen(arg("id", p), arg("name", p), openPost, openLogin, openUser)
    }
    // tasks and grab/{pid} show the same page. Only grab passes a pid, and both can open the wins
    // record page.
    composable("tasks") { GrabPage({ nav.navigate("wins") }) }
    composable("grab/{pid}", arguments = strArgs("pid")) { p -> GrabPage({ nav.navigate("wins") }, arg("pid", p)) }
    composable("appeal", content = ComposableSingletonsMainActivity.accountAppeal)
    // The service screen opens a chat with the fixed uid "administrator".
    composable("service") { CustomerServiceScreen({ openChat("administrator", "近屿客服") }) }
    composable("blocklist", content = ComposableSingletonsMainActivity.blockList)
    composable("wins", content = ComposableSingletonsMainActivity.wins)
    composable("chat/{uid}/{name}", arguments = strArgs("uid", "name")) { p ->
        ChatScreen(arg("uid", p), arg("name", p), openPost, openUser)
    }
}

// 底部玻璃胶囊底栏：选中背景随 Tab 切换以 spring 动画滑动。
@Composable
private fun GlassTabBar(activeRoute: String, bottomInset: Dp, onSelect: (String) -> Unit) {
    // indexOfFirst gives -1 for a route not in tabs, and coerceAtLeast turns that into 0, so the
    // pill then rests on the first tab.
    val currentIndex = tabs.indexOfFirst { it.route == activeRoute }.coerceAtLeast(0)

    val pillShape = CircleShape
    // The outer Box fills the screen so the bar can align to the bottom center. The bar's empty
    // clickable swallows touches so they do not reach the page underneath.
    Box(Modifier.fillMaxSize()) {
        // 空点击吞掉触点，防止穿透到底栏下方的内容
        Box(Modifier
            .align(Alignment.BottomCenter)
            .padding(horizontal = TabBarMetrics.side)
            .padding(bottom = TabBarMetrics.gap(bottomInset))
            .fillMaxWidth().height(TabBarMetrics.height)
            .shadow(elevation = 16.dp, shape = pillShape,
                ambientColor = Color.Black.copy(alpha = 0.22f),
                spotColor = Color.Black.copy(alpha = 0.22f))
            .clip(pillShape)
            .background(Color(0xFF373738).copy(alpha = 0.96f))
            .border(0.6.dp, Color.White.copy(alpha = 0.28f), pillShape)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            // 选中 pill：单 Tab 宽 = maxWidth / tabs.size；x 由 spring 动画切换
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // maxWidth is measured inside the bar's 8 dp horizontal padding. For example, with
                // 340 dp usable width each tab is 68 dp, and for index 2 the pill targets 136 dp.
                val tabWidth = maxWidth / tabs.size
                // A damping ratio below 1 lets the pill overshoot slightly before settling. A new
                // target during motion continues from the current position.
                val pillX by animateDpAsState(
                    targetValue = tabWidth * currentIndex,
                    animationSpec = spring(
                        dampingRatio = 0.78f,
                        stiffness = 320f,
                    ),
                    label = "tabPill",
                )
                // Drawn before the Row, so the pill sits behind the icons and labels.
                Box(
                    Modifier
                        .offset(x = pillX)
                        .width(tabWidth)
                        .fillMaxHeight()
                        .clip(pillShape)
                        .background(Color.White.copy(alpha = 0.18f))
                )
                // 等宽 Tab 格
                Row(Modifier.fillMaxSize()) {
                    tabs.forEach { t ->
                        val sel = activeRoute == t.route
                        // The selected tab is matched by route string, so only one tab tints at a
                        // time.
                        val tint = when {
                            sel -> Jy.primarySoft
                            else -> Color.White.copy(alpha = 0.55f)
                        }
                        // Each tab keeps its own interaction source across recompositions,
                        // remembered at its position in the forEach.
                        val rippleSrc = remember { MutableInteractionSource() }
                        // remember：避免每次重组重建点击 lambda
                        val tabClick = remember(onSelect, t) { { onSelect(t.route) } }
                        // weight(1f) gives the five columns equal width, which keeps them lined up
                        // with the pill's tabWidth slots.
                        Column(
                            Modifier.weight(1f).fillMaxHeight()
                                .clickable(
                                    interactionSource = rippleSrc,
                                    indication = null,
                                    onClick = tabClick,
                                ),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            // 未读角标：仅"消息"Tab，未读>0 时在图标右上角显示红色角标（>99 显示"99"）。
                            Box {
                                Icon(t.icon, t.label, Modifier.size(22.dp), tint = tint)
                                // The unread total is read for every tab, but the badge is drawn
                                // only on the message tab.
                                val unread = Im.totalUnread
                                if (t.route == "message" && unread > 0) {
                                    // Counts above 99 are capped: 150 shows "99", while 7 shows
                                    // "7".
                                    Text(
                                        if (unread > 99) "99" else unread.toString(),
                                        Modifier.align(Alignment.TopEnd)
                                            .offset(x = 10.dp, y = (-6).dp)
                                            .clip(CircleShape)
                                            .background(Color.Red)
                                            .padding(horizontal = 4.dp, vertical = 1.dp),
                                        color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                            // A small fixed gap sits between the icon and its label.
                            Spacer(Modifier.height(2.dp))
                            Text(t.label, color = tint, fontSize = 10.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
        }
    }
}
