/*
 * Reloads whichever feed the caller picks while a refreshing flag is up. All shared maps and
 * filter state pass through to reload untouched, so one call serves any Feed value.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

suspend fun refreshFeed(
    feed: Feed,
    refreshingState: MutableState<Boolean>,
    pages: SnapshotStateMap<Feed, Int>,
    ended: SnapshotStateMap<Feed, Boolean>,
    posts: SnapshotStateMap<Feed, List<Post>>,
    loaded: SnapshotStateMap<Feed, Boolean>,
    sexState: MutableIntState,
    distanceState: MutableIntState,
    nearbyState: MutableState<List<NearUser>>,
) {
    // The flag is set before the suspending reload so observers see the refresh in progress.
    refreshingState.value = true
    reload(pages, ended, posts, loaded, sexState, distanceState, nearbyState, feed)
    // Cleared once reload has returned.
    refreshingState.value = false
}
