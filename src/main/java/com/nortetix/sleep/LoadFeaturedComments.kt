/*
 * Fetches featured comments as PostComment values, or an empty list on any failure.
 */
package com.nortetix.sleep

internal suspend fun loadFeaturedComments(): List<PostComment> = runCatching {
    jsonList(Api.get("Dynamic.getFeaturedComments")).map(PostComment::from)
}.getOrDefault(emptyList())
