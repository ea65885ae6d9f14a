/*
 * Suspend function object that calls followUser with the user's id and ignores the scope.
 */
package com.nortetix.sleep

import kotlinx.coroutines.CoroutineScope

internal class FollowRequest(private val user: NearUser) : suspend (CoroutineScope) -> Result<String> {
    override suspend fun invoke(scope: CoroutineScope) = followUser(user.id)
}
