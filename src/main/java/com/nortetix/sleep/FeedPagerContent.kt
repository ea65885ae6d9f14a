/*
 * Draws one page of the vertical clip feed, made of a player and an overlay for the clip at that
 * index. A page is active only while feedActive is true and the pager's current page is that page.
 * Only the active page gets the shared clock, and only it can show the paused state. When a clip
 * ends, the page either scrolls the pager to the next page or reports that the list has ended.
 */
package com.nortetix.sleep

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FeedPagerContent(
    private val items: List<SleepClip>,
    private val feedActive: Boolean,
    private val pager: PagerState,
    private val paused: Boolean,
    private val autoNext: Boolean,
    private val clock: VideoClock,
    private val scope: CoroutineScope,
    private val onReachEnd: () -> Unit,
    private val onTogglePause: () -> Unit,
    private val onLongPress: () -> Unit,
    private val onProfile: (SleepClip) -> Unit,
    private val onLike: (SleepClip) -> Unit,
    private val onCollect: (SleepClip) -> Unit,
    private val onComment: (SleepClip) -> Unit,
    private val onShare: (SleepClip) -> Unit,
    private val onSeries: (SleepClip) -> Unit,
    private val onFollow: (SleepClip) -> Unit
) {

    // 单页的可组合内容
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) = FeedPage(page)

    @Composable
    private fun FeedPage(page: Int) {
        // A page index past the end of items renders nothing.
        val clip = items.getOrNull(page) ?: return
        val isActivePage = feedActive && pager.currentPage == page
        // Uses >= so an empty list, whose lastIndex is -1, counts every page as last.
        val isLastPage = page >= items.lastIndex
        Box(Modifier.fillMaxSize()) {
            // 未开启自动下一集或已到最后一页时为 true
            val loop = !autoNext || isLastPage
            // Keyed on everything it captures, so a new list or pager rebuilds it; with 3 items,
            // ending page 1 scrolls to page 2 and ending page 2 calls onReachEnd.
            val onEnded = remember<() -> Unit>(scope, page, items, pager, onReachEnd) {
                { scope.launch { if (page < items.lastIndex) pager.animateScrollToPage(page + 1) else onReachEnd() } }
            }
            FeedPlayer(clip, isActivePage, paused, clip.isDramaVideo, loop,
                if (isActivePage) clock else null, onEnded)
            // Each handler is bound to this page's clip and remembered, so the lambda stays the
            // same across recompositions until the handler or clip changes.
            VideoOverlay(clip, isActivePage && paused,
                onTogglePause, onLongPress,
                remember(onProfile, clip) { { onProfile(clip) } },
                remember(onLike, clip) { { onLike(clip) } },
                remember(onCollect, clip) { { onCollect(clip) } },
                remember(onComment, clip) { { onComment(clip) } },
                remember(onShare, clip) { { onShare(clip) } },
                remember(onSeries, clip) { { onSeries(clip) } },
                remember(onFollow, clip) { { onFollow(clip) } })
        }
    }
}
