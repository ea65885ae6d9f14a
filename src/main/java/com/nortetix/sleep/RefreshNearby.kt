/*
 * Reloads the Nearby feed under the refreshing flag rather than the loading flag. The shared maps,
 * filters and nearby-user state go to reload unchanged.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

suspend fun refreshNearby(
    refreshingState: MutableState<Boolean>,
    pages: SnapshotStateMap<Feed, Int>,
    ended: SnapshotStateMap<Feed, Boolean>,
    posts: SnapshotStateMap<Feed, List<Post>>,
    loaded: SnapshotStateMap<Feed, Boolean>,
    sexState: MutableIntState,
    distanceState: MutableIntState,
    nearbyState: MutableState<List<NearUser>>,
) {
    // The flag is raised before suspension, so a refresh indicator shows throughout the reload.
    refreshingState.value = true
    reload(pages, ended, posts, loaded, sexState, distanceState, nearbyState, Feed.Nearby)
    // Lowered after reload returns.
    refreshingState.value = false
}
