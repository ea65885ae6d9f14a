/*
 * Renders one page of the community pager, choosing what to show from the feed enum entry at the
 * page's index. The nearby feed shows a board of nearby users, and every other feed shows a post
 * list wrapped in pull-to-refresh. All state is hoisted and passed in, so this composable only
 * reads it, writes the filter values and hands the same state objects to the loader functions it
 * launches in the given scope. Both branches read the shared refreshingState for their pull
 * gesture, and both drop blocked entries before display.
 */
package com.nortetix.sleep

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import kotlin.enums.EnumEntries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The pager's per-page content: the nearby board for [Feed.Nearby], a
 * pull-to-refresh post list for every other feed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PagerScope.CommunityPagerContent(
    page: Int,
    feeds: EnumEntries<Feed>,
    pager: PagerState,
    scope: CoroutineScope,
    onLogin: () -> Unit,
    onUser: (String) -> Unit,
    onChat: (String, String) -> Unit,
    posts: SnapshotStateMap<Feed, List<Post>>,
    nearbyState: MutableState<List<NearUser>>,
    blockVersion: Int,
    loadingState: MutableState<Boolean>,
    sexState: MutableIntState,
    distanceState: MutableIntState,
    pages: SnapshotStateMap<Feed, Int>,
    ended: SnapshotStateMap<Feed, Boolean>,
    loaded: SnapshotStateMap<Feed, Boolean>,
    refreshingState: MutableState<Boolean>,
    onPost: (String) -> Unit,
    onTopic: (String, String) -> Unit,
    featuredState: MutableState<List<PostComment>>,
    labelsState: MutableState<List<Pair<String, String>>>,
    openingState: MutableState<String?>,
    viewerState: MutableState<Pair<Post, Int>?>,
    videoState: MutableState<Post?>,
    shareState: MutableState<Post?>,
) {
    // The page index maps straight to declaration order, so page 0 is the first declared Feed. A
    // page outside the entries' range throws an IndexOutOfBoundsException.
    val feed = feeds[page]
    // The nearby branch reads its users from nearbyState rather than from the posts map.
    // blockVersion is part of its filter condition, so a negative value leaves the board empty.
    if (feed == Feed.Nearby) {
        // Hide blocked users.
        val nearby = nearbyState.value.filter { blockVersion >= 0 && !Blocklist.isBlocked(it.id) }
        // The sex and distance callbacks store the new value before launching, so loadNearbyForSex
        // and loadNearbyForDistance read the updated filter. The button refresh drives
        // loadingState, while the pull drives refreshingState.
        NearbyPage(
            users = nearby,
            loading = loadingState.value,
            sex = sexState.intValue,
            distance = distanceState.intValue,
            // True while this page is the one the pager settled on.
            fresh = pager.settledPage == page,
            onSex = {
                sexState.intValue = it
                scope.launch { loadNearbyForSex(loadingState, pages, ended, posts, loaded, sexState, distanceState, nearbyState) }
            },
            onDistance = {
                distanceState.intValue = it
                scope.launch { loadNearbyForDistance(loadingState, pages, ended, posts, loaded, sexState, distanceState, nearbyState) }
            },
            onRefresh = {
                scope.launch { loadNearbyOnRefresh(loadingState, pages, ended, posts, loaded, sexState, distanceState, nearbyState) }
            },
            onPull = { scope.launch { refreshNearby(refreshingState, pages, ended, posts, loaded, sexState, distanceState, nearbyState) } },
            onPullRefreshing = refreshingState.value,
            onLoadMore = { loadMore(ended, pages, scope, posts, sexState, distanceState, nearbyState, Feed.Nearby) },
            onLogin = onLogin,
            onUser = onUser,
            onChat = onChat,
        )
    } else {
        // A feed with no key in the map yet shows as an empty list rather than failing. The filter
        // reruns on every recomposition and drops posts by blocked authors or those hidden by
        // Deleted. As with the nearby board, a negative blockVersion removes every post.
        val list = (posts[feed] ?: emptyList()).filter {
            blockVersion >= 0 && !Blocklist.isBlocked(it.uid) && !Deleted.hides(it)
        }
        // The spinner follows refreshingState, the same flag the nearby pull uses, while
        // refreshFeed runs in the caller's scope. The value returned by CommunityScreenContent is
        // then invoked with this box's scope, so the list is laid out inside the refresh
        // container.
        PullToRefreshBox(
            isRefreshing = refreshingState.value,
            onRefresh = {
                scope.launch { refreshFeed(feed, refreshingState, pages, ended, posts, loaded, sexState, distanceState, nearbyState) }
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            // list is the filtered list, while posts is the raw map, including hidden posts.
            CommunityScreenContent(
                feed,
                scope,
                onPost,
                onTopic,
                list,
                onUser,
                onLogin,
                loaded,
                featuredState,
                labelsState,
                openingState,
                posts,
                viewerState,
                videoState,
                shareState,
                ended,
                pages,
                sexState,
                distanceState,
                nearbyState,
            )(this)
        }
    }
}
