/*
 * Click callback that calls CommunityApi.follow on the IO dispatcher and, on success, removes this
 * user from the shared list.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class FollowAction(private val scope: CoroutineScope, private val user: FriendUser, private val users: MutableState<List<FriendUser>>) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // On failure runCatching swallows the error, so the list stays as it was and no
            // message is shown.
            withContext(Dispatchers.IO) { runCatching { CommunityApi.follow(user.id) } }
                .onSuccess { users.value = users.value.filterNot { it.id == user.id }; AppState.show("已取消关注") }
        }
    }
}
