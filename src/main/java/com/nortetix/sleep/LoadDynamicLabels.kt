/*
 * Fetches dynamic labels as id-name pairs and drops any pair with a blank part; any failure yields
 * an empty list.
 */
package com.nortetix.sleep

internal suspend fun loadDynamicLabels(): List<Pair<String, String>> = runCatching {
    jsonList(Api.get("Dynamic.getDynamicLabels")).map {
        str(it, "id") to str(it, "name")
    }.filter { it.first.isNotBlank() && it.second.isNotBlank() }
}.getOrDefault(emptyList())
