package com.nortetix.sleep

import org.json.JSONObject

/**
 * Fetches the first page of posts for a label via "Dynamic.getLabelDynamic" with {labelid, p}.
 * Returns an empty list on any failure.
 */
suspend fun loadLabelPosts(labelId: String): List<Post> = runCatching {
    // Only page 1 is fetched; any exception, even from one bad post, empties the result.
    jsonList(Api.get("Dynamic.getLabelDynamic", mapOf("labelid" to labelId, "p" to "1"))).map { Post.from(it) }
}.getOrDefault(emptyList())
