/*
 * Click handler for following a user: a logged-out user is sent to the login route; otherwise the
 * user is marked busy and a FollowToggle coroutine is launched in the given scope.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FollowClick(
    private val nav: NavHostController?,
    private val busy: SnapshotStateMap<String, Boolean>,
    private val user: NearUser,
    private val scope: CoroutineScope,
    private val usersState: MutableState<List<NearUser>>,
) : () -> Unit {
    override fun invoke() {
        if (!AppState.loggedIn) { nav?.navigate("login"); return }
        // Keyed by user id and set before the launch, so the flag is already true when the
        // coroutine starts.
        busy[user.id] = true
        scope.launch(block = FollowToggle(busy, user, usersState))
    }
}
