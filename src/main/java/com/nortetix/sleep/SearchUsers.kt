/*
 * Searches users by keyword, first page only, mapping each item to a NearUser; any exception gives
 * an empty list.
 */
package com.nortetix.sleep

import kotlinx.coroutines.CoroutineScope

internal class SearchUsers(private val key: String) : suspend (CoroutineScope) -> List<NearUser> {
    override suspend fun invoke(scope: CoroutineScope) = runCatching {
        jsonList(Api.get("User.searchUsers", mapOf("key" to key, "p" to "1"))).map { NearUser.from(it) }
    }.getOrDefault(emptyList())
}
