/*
 * Marks the Nearby feed as loading while it reloads. It passes the shared page, end, post, loaded,
 * filter and nearby-user state unchanged to reload.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

suspend fun loadNearbyForDistance(
    loadingState: MutableState<Boolean>,
    pages: SnapshotStateMap<Feed, Int>,
    ended: SnapshotStateMap<Feed, Boolean>,
    posts: SnapshotStateMap<Feed, List<Post>>,
    loaded: SnapshotStateMap<Feed, Boolean>,
    sexState: MutableIntState,
    distanceState: MutableIntState,
    nearbyState: MutableState<List<NearUser>>,
) {
    // The flag is raised before the suspending call, so any composable reading it shows loading
    // for the whole reload.
    loadingState.value = true
    reload(pages, ended, posts, loaded, sexState, distanceState, nearbyState, Feed.Nearby)
    // Cleared only after reload returns.
    loadingState.value = false
}
