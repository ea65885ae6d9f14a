/*
 * Click callback that marks the user busy, calls CommunityApi.follow on the IO dispatcher, and on
 * success writes the returned status into that user's entry.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class FollowToggleAction(private val user: FriendUser, private val scope: CoroutineScope, private val busy: MutableState<Set<String>>, private val users: MutableState<List<FriendUser>>) : () -> Unit {
    override fun invoke() {
        // Set before launching, so the UI sees the user as busy at once.
        busy.value = busy.value + user.id
        scope.launch {
            // On success the returned status replaces only this user's isAttention.
            withContext(Dispatchers.IO) { runCatching { CommunityApi.follow(user.id) } }
                .onSuccess { status ->
                    users.value = users.value.map { item -> if (item.id == user.id) item.copy(isAttention = status) else item }
                    // Status "1" picks the became-friends message; every other value picks the
                    // unfollowed message.
                    AppState.show(when (status) { "1" -> "已回关，你们是好友了"; else -> "已取消关注" })
                }
            // Reached after both success and a caught failure, so the busy mark is cleared either
            // way.
            busy.value = busy.value - user.id
        }
    }
}
