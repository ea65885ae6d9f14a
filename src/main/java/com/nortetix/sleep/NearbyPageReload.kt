/*
 * Refreshes the nearby page: syncs Place on IO, ignoring failures, then calls onReload, then
 * stores the online count, using 0 if that fetch fails.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun nearbyPageReload(onReload: () -> Unit, onlineState: MutableIntState) {
    withContext(Dispatchers.IO) { runCatching { Place.sync() } }
    onReload()
    val online = withContext(Dispatchers.IO) { runCatching { CommunityApi.online().size }.getOrDefault(0) }
    onlineState.intValue = online
}
