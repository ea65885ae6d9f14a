/*
 * Shared shell pieces that screens compose inside. JyRoot puts the dark theme and backdrop under
 * everything. Composition locals hand the nav controller and inset heights down the tree; LocalNav
 * has no default and throws outside a provider, while the inset locals fall back to zero.
 * SheetFrame wraps dialog routes in a draggable sheet that closes by popping the back stack.
 * PromoFloatBall overlays a draggable image whose visibility, picture, product and reset all come
 * from Backdrop.
 */
package com.nortetix.sleep

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** 当前导航控制器（NortetixRoot 提供） */
val LocalNav: ProvidableCompositionLocal<NavHostController> = staticCompositionLocalOf { error("LocalNav 未提供") }
/** 状态栏高度 */
val LocalStatusTop: ProvidableCompositionLocal<Dp> = staticCompositionLocalOf { 0.dp }
/** 正文底部为悬浮底栏 / 导航栏留出的高度 */
val LocalTabInset: ProvidableCompositionLocal<Dp> = staticCompositionLocalOf { 0.dp }

/** 底栏一格 */
data class Tab(val route: String, val label: String, val icon: ImageVector)

/** 月亮 + 星星图标 */
val moonStars: ImageVector by lazy {
    /**
     * Viewport and size are both 24, so path units map one to one onto dp. The fill is white, so
     * an Icon tint recolours it.
     */
    ImageVector.Builder("moonStars", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.White)) {
            moveTo(13f, 4f); arcTo(8.5f, 8.5f, 0f, true, false, 21f, 13f); arcTo(7f, 7f, 0f, false, true, 13f, 4f); close()
            moveTo(6f, 2f); lineTo(6.8f, 4.2f); lineTo(9f, 5f); lineTo(6.8f, 5.8f); lineTo(6f, 8f)
            lineTo(5.2f, 5.8f); lineTo(3f, 5f); lineTo(5.2f, 4.2f); close()
            moveTo(18f, 3f); lineTo(18.5f, 4.5f); lineTo(20f, 5f); lineTo(18.5f, 5.5f); lineTo(18f, 7f)
            lineTo(17.5f, 5.5f); lineTo(16f, 5f); lineTo(17.5f, 4.5f); close()
        }
    }.build()
}

/**
 * Pairs with Uri.encode at the navigate calls. A missing argument becomes an empty string rather
 * than null.
 */
internal fun arg(k: String, e: NavBackStackEntry) = Uri.decode(e.arguments?.getString(k) ?: "")

/** 沿 ContextWrapper 链找到所在 Activity */
tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * dialog 路由的底部抽屉：起始高度为可用高度的 [fraction]，上拉展开到全高，
 * 下拉超过 120dp 或点外部空白处关闭（返回上一页）。
 */
@Composable
fun SheetFrame(fraction: Float = 1f, content: @Composable () -> Unit) {
    val nav = LocalNav.current
    val view = LocalView.current
    LaunchedEffect(view) { dimSheetWindow(view) }
    val scope = rememberCoroutineScope()
    // drag is the sheet's downward pixel offset and full is its height fraction. drag never goes
    // below 0 because each drag delta is coerced at 0.
    val drag = remember { Animatable(0f) }
    val full = remember { Animatable(fraction) }
    val px = with(LocalDensity.current) { 120.dp.toPx() }
    // A tap anywhere outside the sheet reaches this no-ripple clickable and pops the back stack.
    BoxWithConstraints(Modifier.fillMaxSize().clickable(remember { MutableInteractionSource() }, null) { nav.popBackStack() }) {
        // For example, maxHeight 800dp with a 24dp status inset gives 768dp; with fraction 0.6 the
        // sheet starts 460.8dp tall.
        val avail = maxHeight - LocalStatusTop.current - 8.dp
        // The empty clickable on the sheet consumes taps inside it, so they do not fall through to
        // the outer box and close the sheet.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(avail * full.value)
                .offset { IntOffset(0, drag.value.roundToInt()) }
                .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)).background(Jy.bgMid)
                .clickable(remember { MutableInteractionSource() }, null) {}
        ) {
            // Only this 22dp strip is draggable, so drags inside the content are left to the
            // content.
            Box(Modifier.fillMaxWidth().height(22.dp).draggable(
                rememberDraggableState { d -> scope.launch { drag.snapTo((drag.value + d).coerceAtLeast(0f)) } },
                Orientation.Vertical,
                onDragStopped = { v ->
                    when {
                        // Velocity is in px per second, with positive meaning downward. The sheet
                        // closes when dragged past 120dp or on a fast downward fling.
                        drag.value > px || v > 2000f -> nav.popBackStack()
                        // A fast upward fling while the sheet is not yet full resets the drag and
                        // grows it to full height. Anything else springs back to 0.
                        v < -300f && full.value < 1f -> { drag.snapTo(0f); full.animateTo(1f) }
                        else -> drag.animateTo(0f)
                    }
                },
            ), contentAlignment = Alignment.Center) {
                Box(Modifier.size(36.dp, 5.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.3f)))
            }
            Box(Modifier.fillMaxWidth().weight(1f)) { content() }
        }
    }
}

/** 应用主题：深色配色 + 背景（Backdrop 下发的纯色 / 图片，否则按时段的渐变） */
@Composable
fun JyRoot(content: @Composable () -> Unit) {
    MaterialTheme(darkColorScheme(primary = Jy.primary, secondary = Jy.accent, background = Jy.bgMid, surface = Jy.card)) {
        val solid = if (Backdrop.type == "color") Backdrop.solid() else null
        Box(Modifier.fillMaxSize().then(if (solid != null) Modifier.background(solid) else Modifier.background(Jy.bg))) {
            // The image is drawn over the background and under the content, cropped to fill. It
            // appears only for type image with a non-blank path passed through Api.abs.
            if (Backdrop.type == "image" && Backdrop.image.isNotBlank())
                AsyncImage(Api.abs(Backdrop.image), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            content()
        }
    }
}

/**
 * 推广悬浮球（Backdrop.ballOn 且 visible 时显示）：从右侧滑入，可拖动、松手贴边，点击打开 ballProduct。
 * ballVer 变化时回到初始位置。
 */
@Composable
fun PromoFloatBall(visible: Boolean, onOpen: (productId: String) -> Unit) {
    // Returning early composes nothing, so the ball disappears whenever it is hidden, switched off
    // or has no image.
    if (!visible || !Backdrop.ballOn || Backdrop.ballImage.isBlank()) return
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val d = LocalDensity.current
        val ballPx = with(d) { 64.dp.toPx() }
        val margin = with(d) { 12.dp.toPx() }
        val wPx = constraints.maxWidth.toFloat()
        val hPx = constraints.maxHeight.toFloat()
        // Keyed on ballVer, so a new version makes new Animatables and puts the ball back at its
        // start. The start is x just past the right edge and y at 62% of the height, e.g. 1240px
        // on a 2000px screen.
        val x = remember(Backdrop.ballVer) { Animatable(wPx) }
        val y = remember(Backdrop.ballVer) { Animatable(hPx * 0.62f) }
        val scope = rememberCoroutineScope()
        // Reruns for a new x or width and slides the ball to the width minus the ball minus the
        // margin. At density 3 on a 1080px screen that is 1080 − 192 − 36 = 852px.
        LaunchedEffect(x, wPx) { animatePromoFloatBall(x, wPx - ballPx - margin) }
        AsyncImage(
            Api.abs(Backdrop.ballImage), "活动",
            Modifier.offset { IntOffset(x.value.roundToInt(), y.value.roundToInt()) }.size(64.dp)
                .pointerInput(wPx, hPx) { promoBallDrag(x, ballPx, wPx, margin, scope, y, hPx) }
                .clickable { onOpen(Backdrop.ballProduct) },
        )
    }
}
