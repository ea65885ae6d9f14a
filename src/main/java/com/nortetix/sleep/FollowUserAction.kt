/*
 * Performs a follow or unfollow for uid: run calls followUser on the IO dispatcher, then sets
 * isFollowing and shows a message, or shows the error text, and clears followBusy after either
 * outcome.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 关注/取关点击流程（与 followBusy 联动）。 */
internal class FollowUserAction(
    private val uid: String,
    private val isFollowing: MutableState<Boolean>,
    private val followBusy: MutableState<Boolean>,
) {
    suspend fun run() {
        val ret = withContext(Dispatchers.IO) { followUser(uid) }
        ret.onSuccess { state ->
            isFollowing.value = state == "1"
            AppState.show(if (isFollowing.value) "已关注" else "已取消关注")
        }
        ret.onFailure { AppState.show(it.message ?: "操作失败") }
        followBusy.value = false
    }
}
