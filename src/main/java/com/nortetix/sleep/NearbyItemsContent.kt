/*
 * Renders one row of the nearby-users lazy list as a NearbyCard, taking follow state from shared
 * snapshot maps keyed by user id. A follow tap asks for login when signed out; otherwise it marks
 * the user busy and launches NearUserFollow in the given scope with the same maps.
 */
package com.nortetix.sleep

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NearbyItemsContent(
    private val items: List<NearUser>,
    private val follow: SnapshotStateMap<String, String>,
    private val busy: SnapshotStateMap<String, Boolean>,
    private val onUser: (NearUser) -> Unit,
    private val onLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val users: List<NearUser>,
    private val onLoadMore: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // A value stored in follow takes precedence over the item's own isAttention; "1" means
        // followed.
        val attention = follow[item.id] ?: item.isAttention
        val following = attention == "1"
        val followBusy = busy[item.id] == true
        NearbyCard(
            user = item,
            isFollowing = following,
            isFollowBusy = followBusy,
            onOpen = { onUser(item) },
            onFollow = {
                if (!AppState.loggedIn) onLogin()
                else if (busy[item.id] != true) {
                    // This is set before launching, so further taps are ignored while it stays
                    // true.
                    busy[item.id] = true
                    scope.launch { NearUserFollow(busy, item, follow).invoke() }
                }
            },
        )
        // Reaching the last loaded user requests the next page
        if (item.id == users.lastOrNull()?.id) LaunchedEffect(item.id) { onLoadMore() }
    }
}
