/*
 * Searches posts by keyword, first page only, mapping each item to a Post; any exception gives an
 * empty list.
 */
package com.nortetix.sleep

import kotlinx.coroutines.CoroutineScope

internal class SearchDynamics(private val key: String) : suspend (CoroutineScope) -> List<Post> {
    override suspend fun invoke(scope: CoroutineScope) = runCatching {
        jsonList(Api.get("Dynamic.searchDynamic", mapOf("key" to key, "p" to "1"))).map { Post.from(it) }
    }.getOrDefault(emptyList())
}
