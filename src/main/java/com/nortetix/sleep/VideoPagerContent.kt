/*
 * Renders one page of an outer pager, showing either a vertical clip feed or a loading or empty
 * placeholder. The class holds the pager states, the shared Compose state holders and the
 * navigation callbacks, so its invoke can serve directly as the outer pager's page content. Each
 * call uses the page index to pick the drama or recommendation list and that list's own inner
 * PagerState. Feed gestures either flip shared flags such as pause, menu and share directly, or
 * launch a suspend helper on scope. Those helpers receive recState and dramaState, so their
 * results reach the screen by recomposition.
 */
package com.nortetix.sleep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * pages is only handed on to reloadPages, refreshPages and loadMoreClips; this class never reads
 * or changes it.
 */
internal class VideoPagerContent(
    private val recPager: PagerState,
    private val dramaPager: PagerState,
    private val feeds: PagerState,
    private val clock: VideoClock,
    private val scope: CoroutineScope,
    private val pages: IntArray,
    private val onUser: (String) -> Unit,
    private val onComment: (String) -> Unit,
    private val onSeries: (String, String) -> Unit,
    private val recState: MutableState<List<SleepClip>>,
    private val dramaState: MutableState<List<SleepClip>>,
    private val loadingState: MutableState<Boolean>,
    private val pausedState: MutableState<Boolean>,
    private val autoNextState: MutableState<Boolean>,
    private val menuState: MutableState<Boolean>,
    private val shareState: MutableState<SleepClip?>,
    private val refreshingState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // Page 0 shows the drama series (tab 1), any other page the recommendations (tab 0).
        val tab = if (page == 0) 1 else 0
        val items = if (page == 0) dramaState.value else recState.value
        // Each list has its own PagerState, so switching outer pages does not reset the other
        // list's position.
        val pager = if (page == 0) dramaPager else recPager
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // While loading is true the spinner replaces the retry button, so no second reload
                // can be started from this placeholder.
                if (loadingState.value) IosSpinner()
                else Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    EmptyState(if (page == 0) "暂无合集" else "暂无助眠视频", icon = Icons.Filled.VideocamOff)
                    // Retry reloads for this page's tab, so page 0 passes tab 1 and any other page
                    // passes tab 0.
                    CapsuleRetry { scope.launch { reloadPages(tab, pages, recState, dramaState) } }
                }
            }
        } else {
            // active is true only while the outer pager is settled on this page, so the feed on
            // the other page is told it is not active.
            FeedPager(
                items = items,
                pager = pager,
                active = feeds.currentPage == page,
                paused = pausedState.value,
                autoNext = autoNextState.value,
                clock = clock,
                onTogglePause = { pausedState.value = !pausedState.value },
                onMenu = { menuState.value = true },
                onRetry = { scope.launch { reloadPages(tab, pages, recState, dramaState) } },
                onUser = { clip ->
                    if (clip.uid.isNotBlank()) {
                        // Playback is paused before leaving for the user screen; a blank uid does
                        // nothing at all.
                        pausedState.value = true
                        onUser(clip.uid)
                    }
                },
                onPlaySeries = { clip ->
                    if (!AppState.loggedIn) {
                        // The same login check guards series playback, episode picking, favorites,
                        // likes and follows; logged-out users get only a message.
                        AppState.show("请先登录")
                    } else {
                        // The load runs on scope outside composition, and its result arrives
                        // through the shared list states.
                        scope.launch { loadToFirst(clip, recState, dramaState) }
                    }
                },
                onPickEpisode = { clip ->
                    if (!AppState.loggedIn) {
                        AppState.show("请先登录")
                    } else {
                        scope.launch { switchEpisode(clip, recState, dramaState) }
                    }
                },
                onComments = { clip -> onComment(clip.id) },
                onShare = { clip -> shareState.value = clip },
                onSeries = { clip ->
                    pausedState.value = true
                    onSeries(clip.seriesId, clip.id)
                },
                onRefresh = { scope.launch { refreshPages(tab, recPager, dramaPager, refreshingState, recState, dramaState, pages) } },
                onFavorite = { clip ->
                    if (!AppState.loggedIn) {
                        AppState.show("请先登录")
                    } else {
                        scope.launch { collectClip(clip, recState, dramaState) }
                    }
                },
                onLike = { clip ->
                    if (!AppState.loggedIn) AppState.show("请先登录") else scope.launch { likeClip(clip, recState, dramaState) }
                },
                onFollow = { clip ->
                    if (!AppState.loggedIn) AppState.show("请先登录") else scope.launch { followClip(clip, recState, dramaState) }
                },
                onLoadMore = { scope.launch { loadMoreClips(pages, recState, dramaState, tab) } }
            )
        }
    }
}
