/*
 * Adapts loadMore into a suspending callback that takes a CoroutineScope. It binds one feed to the
 * shared paging, end-of-list, post, filter and nearby-user state that loadMore reads or updates.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

class LoadMoreAction(private val f: Feed, private val ended: SnapshotStateMap<Feed, Boolean>, private val pages: SnapshotStateMap<Feed, Int>, private val scope: CoroutineScope, private val posts: SnapshotStateMap<Feed, List<Post>>, private val sex: MutableIntState, private val distance: MutableIntState, private val nearby: MutableState<List<NearUser>>) : suspend (CoroutineScope) -> Unit {
    /**
     * effectScope is unused; loadMore runs in the stored scope.
     */
    override suspend fun invoke(effectScope: CoroutineScope) = loadMore(ended, pages, scope, posts, sex, distance, nearby, f)
}
