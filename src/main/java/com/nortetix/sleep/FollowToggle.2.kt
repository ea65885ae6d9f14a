package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class FollowToggle(
    private val busy: SnapshotStateMap<String, Boolean>,
    private val user: NearUser,
    private val usersState: MutableState<List<NearUser>>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The request runs on IO; on failure the list is untouched and no message shows.
        val following = withContext(Dispatchers.IO, FollowRequest(user)).getOrNull()
        if (following != null) {
            val users = usersState.value.map {
                if (it.id == user.id) it.copy(isFollow = following) else it
            }
            usersState.value = users
            // The returned string is stored as isFollow; "1" means now following.
            AppState.show(if (following == "1") "已关注" else "已取消关注")
        }
        // Cleared after success and failure alike.
        busy[user.id] = false
    }
}
