/*
 * Toggles follow state after a request on Dispatchers.IO. followToggle updates a single
 * MutableState from followUser's result, while FollowToggle rewrites the matching user in a list.
 * Both show a toast on success and then clear a busy flag.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 关注/取关当前会话对方的流程：发请求、按返回值更新关注态、提示并收起按钮的转圈态。
suspend fun followToggle(peerId: String, following: MutableState<Boolean>, followBusy: MutableState<Boolean>) {
    val r = withContext(Dispatchers.IO) { followUser(peerId) }
    if (r.isSuccess) {
        // Only the string "1" counts as following; any other successful value means not following.
        following.value = r.getOrNull() == "1"
        AppState.show(if (following.value) "已关注" else "已取消关注")
    }
    // On failure this shows the exception message, or a generic text when the message is null.
    r.exceptionOrNull()?.let { AppState.show(it.message ?: "操作失败") }
    // Reached after either a success or a failure result, so the button spinner stops.
    followBusy.value = false
}

internal class FollowToggle(
    private val busy: SnapshotStateMap<String, Boolean>,
    private val user: NearUser,
    private val usersState: MutableState<List<NearUser>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null result skips both the list update and the toast.
        val following = withContext(Dispatchers.IO, FollowRequest(user)).getOrNull()
        if (following != null) {
            usersState.value = usersState.value.map {
                if (it.id == user.id) it.copy(isAttention = following) else it
            }
            // The returned string is stored as isAttention; "1" means now following.
            AppState.show(if (following == "1") "已关注" else "已取消关注")
        }
        // Cleared per user id even when the request failed, so that row's button is enabled again.
        busy[user.id] = false
    }
}
