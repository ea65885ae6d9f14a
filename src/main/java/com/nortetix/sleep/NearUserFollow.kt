/*
 * Runs a follow toggle for one nearby user on the IO dispatcher, then stores the returned state in
 * follow under the user's id and shows a message through AppState.
 */
package com.nortetix.sleep

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NearUserFollow(private val busy: SnapshotStateMap<String, Boolean>, private val user: NearUser, private val follow: SnapshotStateMap<String, String>) {
    suspend fun invoke() {
        val result = withContext(Dispatchers.IO) { followUser(user.id) }
        result.onSuccess { s ->
            follow[user.id] = s
            // A returned "1" gets the follow-confirmation message; any other success value gets
            // the unfollow message.
            AppState.show(if (s == "1") "已关注" else "已取消关注")
        }
        result.onFailure { e -> AppState.show(e.message ?: "操作失败") }
        // Runs after both outcomes, so this user's busy flag is cleared even when the request
        // fails.
        busy[user.id] = false
    }
}
