/*
 * Runs the same reload of the Nearby feed as the distance variant, inside a loading flag. sexState
 * is not changed here; reload gets it along with the other shared state.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

suspend fun loadNearbyForSex(
    loadingState: MutableState<Boolean>,
    pages: SnapshotStateMap<Feed, Int>,
    ended: SnapshotStateMap<Feed, Boolean>,
    posts: SnapshotStateMap<Feed, List<Post>>,
    loaded: SnapshotStateMap<Feed, Boolean>,
    sexState: MutableIntState,
    distanceState: MutableIntState,
    nearbyState: MutableState<List<NearUser>>,
) {
    // The flag is set before suspending so observers see it during the reload.
    loadingState.value = true
    reload(pages, ended, posts, loaded, sexState, distanceState, nearbyState, Feed.Nearby)
    // Lowered once reload has returned.
    loadingState.value = false
}
