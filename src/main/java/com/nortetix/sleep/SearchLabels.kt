/*
 * Searches labels by keyword, first page only; any exception gives an empty list.
 */
package com.nortetix.sleep

import kotlinx.coroutines.CoroutineScope

internal class SearchLabels(private val key: String) : suspend (CoroutineScope) -> List<Triple<String, String, String>> {
    override suspend fun invoke(scope: CoroutineScope) = runCatching {
        // Each triple holds the id, name and use_nums_msg strings, in that order.
        jsonList(Api.get("Dynamic.searchLabels", mapOf("key" to key, "p" to "1")))
            .map { Triple(str(it, "id"), str(it, "name"), str(it, "use_nums_msg")) }
    }.getOrDefault(emptyList())
}
