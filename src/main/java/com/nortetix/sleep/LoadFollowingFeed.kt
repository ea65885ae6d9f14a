/*
 * Fetches page 1 of the following feed, or an empty list on any failure.
 */
package com.nortetix.sleep

internal suspend fun loadFollowingFeed(): List<Post> =
    runCatching { CommunityApi.feed(Feed.Following.api, 1) }.getOrDefault(emptyList())
