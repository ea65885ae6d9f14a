/*
 * Reloads the Nearby feed inside a loading flag. Every map and state holder goes straight to
 * reload, and Feed.Nearby is fixed as the target.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

suspend fun loadNearbyOnRefresh(
    loadingState: MutableState<Boolean>,
    pages: SnapshotStateMap<Feed, Int>,
    ended: SnapshotStateMap<Feed, Boolean>,
    posts: SnapshotStateMap<Feed, List<Post>>,
    loaded: SnapshotStateMap<Feed, Boolean>,
    sexState: MutableIntState,
    distanceState: MutableIntState,
    nearbyState: MutableState<List<NearUser>>,
) {
    // The flag is raised first so the UI can show loading while reload suspends.
    loadingState.value = true
    reload(pages, ended, posts, loaded, sexState, distanceState, nearbyState, Feed.Nearby)
    // Reset only after reload completes.
    loadingState.value = false
}
