/*
 * Builds the feed screen: a two-page horizontal pager under a gradient header with tab labels, a
 * publish button and a refreshing badge, plus a scrubber pinned to the bottom. On page 1, a
 * leftward drag moves the whole pager through swipeX and uncovers ProfilePeek, which is drawn
 * beneath it. On release, the drag either commits through swipeOut or springs back through
 * swipeBack. All state is passed in from outside; this code writes swipeX and opening, and passes
 * paused on to swipeOut.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Owns none of the states it receives, so each value here is shared with whoever built it and
 * outlives any single recomposition.
 */
internal class VideoBoxContent(
    private val clip: SleepClip?,
    private val feeds: PagerState,
    private val scope: CoroutineScope,
    private val onUser: (String) -> Unit,
    private val clock: VideoClock,
    private val swipeX: MutableFloatState,
    private val opening: MutableState<Boolean>,
    private val paused: MutableState<Boolean>,
    private val recPager: PagerState,
    private val dramaPager: PagerState,
    private val pages: IntArray,
    private val onComment: (String) -> Unit,
    private val onSeries: (String, String) -> Unit,
    private val rec: MutableState<List<SleepClip>>,
    private val drama: MutableState<List<SleepClip>>,
    private val loading: MutableState<Boolean>,
    private val autoNext: MutableState<Boolean>,
    private val menu: MutableState<Boolean>,
    private val share: MutableState<SleepClip?>,
    private val refreshing: MutableState<Boolean>,
    private val onPublish: () -> Unit,
    private val onLogin: () -> Unit,
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Constraints are in pixels, so width and the swipe threshold derived from it are pixel
        // values; the floor of 1 keeps width positive when the box measures zero.
        val width = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        // The gesture lambdas read the clip through this state, so a lambda kept from an earlier
        // composition still sees the newest clip.
        val currentClip by rememberUpdatedState(clip)
        // Emitted before the pager, so the Box draws it underneath and it shows only as the pager
        // slides left by swipeX.
        ProfilePeek(clip, swipeX.floatValue, width)
        // A drag is accepted only on page 1 with a non-blank uid and no open in progress, and the
        // offset is clamped to zero or less. On release, velocity is projected 0.2 s ahead: with
        // width 1080 the threshold is -270, so end -150 at velocity -800 gives -310 and opens,
        // while end -200 at rest springs back. Each page builds a fresh VideoPagerContent and
        // invokes it with the pager scope and page index.
        HorizontalPager(
            state = feeds,
            // The gesture sits outside the translation, so positions and velocity are measured on the
            // screen and not in the layer that moves with the finger.
            modifier = Modifier.fillMaxSize().swipeGesture(
                    feeds.currentPage,
                    allow = { page, start ->
                        page == 1 && start.x < 0f && feeds.currentPage == 1 && currentClip?.uid?.isNotBlank() == true && !opening.value
                    },
                    onDrag = { _, delta -> swipeX.floatValue = delta.x.coerceAtMost(0f) },
                    onEnd = { _, end, velocity ->
                        val current = currentClip
                        if (end.x + velocity.x * .2f < -width * .25f && current != null) {
                            // This is set before the launch so allow turns down a second swipe
                            // while the first is still animating.
                            opening.value = true
                            // The clip captured at release is passed on, so a later change to clip
                            // cannot redirect this open.
                            scope.launch { swipeOut(width, onUser, current, swipeX, paused, opening) }
                        } else scope.launch { swipeBack(swipeX) }
                    },
                ).graphicsLayer { translationX = swipeX.floatValue },
            beyondViewportPageCount = 1,
        ) { VideoPagerContent(recPager, dramaPager, feeds, clock, scope, pages, onUser, onComment, onSeries, rec, drama, loading, paused, autoNext, menu, share, refreshing)(this, it) }

        // 顶部 pill：合集 | 推荐
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = .45f), Color.Transparent))),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Tab row for the two feeds; each label's number is the pager page it selects.
            Row(
                modifier = Modifier.padding(top = 2.dp, bottom = 8.dp).padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection follows feeds.currentPage, so the highlight moves during a drag as
                // well as after a tap.
                listOf("合集" to 0, "推荐" to 1).forEach { (label, page) ->
                    val selected = feeds.currentPage == page
                    // Remembered inside the loop by call position; the list has a fixed order and
                    // length, so each tab keeps its own source, and indication = null removes the
                    // ripple.
                    val tabInteraction = remember { MutableInteractionSource() }
                    Column(
                        modifier = Modifier.clickable(interactionSource = tabInteraction, indication = null) {
                            // Launched on scope because the click handler is not a coroutine and
                            // the scroll runs as one.
                            scope.launch { scrollToPage(feeds, page) }
                        },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Text(
                            label,
                            color = if (selected) Color.White else Color.White.copy(alpha = .60f),
                            fontSize = Fs.subheadline,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        )
                        // Always laid out and only recoloured, so both tabs keep the same height
                        // and the labels do not shift on selection.
                        Box(Modifier.size(width = 20.dp, height = 3.dp).clip(CircleShape).background(if (selected) Color.White else Color.Transparent))
                    }
                }
            }
            // AppState.loggedIn is read at click time, so a login made after composition takes
            // effect on the next tap.
            Row(
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 2.dp, end = 14.dp)
                    .clip(CircleShape).background(Color.White.copy(alpha = .18f))
                    .clickable { if (AppState.loggedIn) onPublish() else onLogin() }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Add, contentDescription = null, tint = Color.White, modifier = Modifier.size(12.dp))
                Text("发布作品", color = Color.White, fontSize = Fs.caption, fontWeight = FontWeight.Bold)
            }
            // The badge is composed only while refreshing is true; its 38 dp top padding places it
            // below the tab row, centred by the Box's TopCenter alignment.
            if (refreshing.value) {
                Row(
                    modifier = Modifier.padding(top = 38.dp).clip(CircleShape).background(Color.Black.copy(alpha = .4f)).padding(horizontal = 12.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    IosSpinner(size = 14.dp)
                    Text("正在刷新", color = Color.White.copy(alpha = .85f), fontSize = Fs.caption)
                }
            }
        }

        // 贴底进度 scrubber（常驻）
        Scrubber(clock, Modifier.align(Alignment.BottomCenter))
    }

}
