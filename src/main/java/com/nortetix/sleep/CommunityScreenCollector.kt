/*
 * Turns each page index it collects into a feed. If that feed has no posts and is not yet loaded,
 * it calls reload with the shared Compose state so posts, paging and end flags update in place.
 * The loading flag is held true for the length of that call.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.enums.EnumEntries
import kotlinx.coroutines.flow.FlowCollector

// Loads a feed the first time its page is shown; the nearby feed is never loaded here.
internal class CommunityScreenCollector(
    internal val feeds: EnumEntries<Feed>,
    internal val posts: SnapshotStateMap<Feed, List<Post>>,
    internal val loaded: SnapshotStateMap<Feed, Boolean>,
    internal val nearby: MutableState<List<NearUser>>,
    internal val loading: MutableState<Boolean>,
    internal val pages: SnapshotStateMap<Feed, Int>,
    internal val ended: SnapshotStateMap<Feed, Boolean>,
    internal val sex: MutableIntState,
    internal val distance: MutableIntState,
) : FlowCollector<Int> {
    override suspend fun emit(page: Int) {
        // page must be a valid index into feeds, or this lookup throws.
        val feed = feeds[page]
        val empty = if (feed == Feed.Nearby) {
            nearby.value.isEmpty()
        } else {
            posts[feed].isNullOrEmpty()
        }
        // A missing loaded entry counts as not loaded. A feed already marked loaded is not fetched
        // again, even when its list is still empty.
        if (empty && loaded[feed] != true && feed != Feed.Nearby) {
            loading.value = true
            reload(pages, ended, posts, loaded, sex, distance, nearby, feed)
            loading.value = false
        }
    }
}
