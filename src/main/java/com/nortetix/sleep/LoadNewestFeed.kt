/*
 * Fetches page 1 of the newest feed, or an empty list on any failure.
 */
package com.nortetix.sleep

internal suspend fun loadNewestFeed(): List<Post> =
    runCatching { CommunityApi.feed(Feed.Newest.api, 1) }.getOrDefault(emptyList())
