/*
 * Loads community feeds page by page into Compose snapshot maps keyed by Feed, and settles swipe
 * gestures on an animated offset. reload fetches page 1 and sets the page, ended and loaded flags.
 * loadMore fetches the next page, appends it with de-duplication by id, and stops once an empty
 * page has set ended. Requests run on Dispatchers.IO through wrappers that turn any thrown error
 * into an empty list or null, so a failed request ends paging the same way an empty page does. The
 * Nearby feed writes to the separate nearby state instead of posts.
 */
package com.nortetix.sleep

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Any throwable becomes null, so callers can tell a failed call from a returned pair whose count
 * is null.
 */
private suspend fun toggleLikeOrNull(post: Post): Pair<String, Int?>? {
    return try {
        CommunityApi.toggleLike(post.id)
    } catch (e: Throwable) {
        null
    }
}

/**
 * The sex and distance filters are read at call time, so a changed filter applies from the next
 * request.
 */
private suspend fun nearbyUsersOrEmpty(
    p: Int,
    sex: MutableIntState,
    distance: MutableIntState,
): List<NearUser> {
    return try {
        CommunityApi.nearby(p, sex.intValue, distance.intValue)
    } catch (e: Throwable) {
        emptyList()
    }
}

private suspend fun feedPostsOrEmpty(feed: Feed, p: Int): List<Post> {
    return try {
        CommunityApi.feed(feed.api, p)
    } catch (e: Throwable) {
        emptyList()
    }
}

/**
 * 重新加载某一栏的第一页：星空栏取附近的人，其余栏取动态；页码回到 1，结果为空即视为到底。
 */
suspend fun reload(
    pages: SnapshotStateMap<Feed, Int>,
    ended: SnapshotStateMap<Feed, Boolean>,
    posts: SnapshotStateMap<Feed, List<Post>>,
    loaded: SnapshotStateMap<Feed, Boolean>,
    sex: MutableIntState,
    distance: MutableIntState,
    nearby: MutableState<List<NearUser>>,
    feed: Feed,
) {
    val empty = if (feed == Feed.Nearby) {
        val users = withContext(Dispatchers.IO) { nearbyUsersOrEmpty(1, sex, distance) }
        nearby.value = users
        users.isEmpty()
    } else {
        val list = withContext(Dispatchers.IO) { feedPostsOrEmpty(feed, 1) }
        posts[feed] = list
        list.isEmpty()
    }
    pages[feed] = 1
    ended[feed] = empty
    loaded[feed] = true
}

private suspend fun slideBackToRest(
    shift: Animatable<Offset, AnimationVector2D>,
    axis: Int,
    t: Offset,
) {
    // Keep only the offset component along the dragging axis.
    shift.snapTo(if (axis == 1) Offset(t.x, 0f) else Offset(0f, t.y))
}

/**
 * The release position is projected 0.2 s ahead using velocity. With w = 1000, t.x = 100 and v.x =
 * 800, projX is 260, which is above 220, so the card closes. Axis 1 is horizontal and axis 2 is
 * vertical. A left swipe only opens the profile when onProfile is given. A vertical close needs a
 * downward projection past a fixed 260.
 */
private suspend fun settleSwipe(
    t: Offset,
    v: Offset,
    axis: Int,
    w: Float,
    shift: Animatable<Offset, AnimationVector2D>,
    onClose: () -> Unit,
    onProfile: (() -> Unit)?,
    h: Float,
) {
    val projX = t.x + v.x * 0.2f
    val projY = t.y + v.y * 0.2f

    if (axis == 1 && projX > w * 0.22f) { shift.animateTo(Offset(w, 0f), tween(180)); onClose(); return }
    if (axis == 1 && projX < -w * 0.22f && onProfile != null) { shift.animateTo(Offset(-w, 0f), tween(180)); onProfile(); return }
    if (axis == 2 && projY > 260f) { shift.animateTo(Offset(0f, h), tween(180)); onClose(); return }

    // Spring back to 0.
    shift.animateTo(Offset.Zero, spring(dampingRatio = 0.9f, stiffness = 500f))
}

/** 翻到底时接着拉下一页并去重追加；拉到空页即视为到底，不再请求。 */
internal fun loadMore(
    ended: SnapshotStateMap<Feed, Boolean>,
    pages: SnapshotStateMap<Feed, Int>,
    scope: CoroutineScope,
    posts: SnapshotStateMap<Feed, List<Post>>,
    sex: MutableIntState,
    distance: MutableIntState,
    nearby: MutableState<List<NearUser>>,
    feed: Feed,
) {
    // Only the ended flag gates requests. An absent entry counts as not ended.
    if (ended[feed] == true) return
    scope.launch {
        // A missing page entry counts as page 1, so the first call asks for page 2.
        val next = (pages[feed] ?: 1) + 1
        val empty = if (feed == Feed.Nearby) {
            val more = withContext(Dispatchers.IO) { nearbyUsersOrEmpty(next, sex, distance) }
            // distinctBy keeps the first occurrence, so items already shown win over repeats in
            // the new page.
            nearby.value = (nearby.value + more).distinctBy { it.id }
            more.isEmpty()
        } else {
            val more = withContext(Dispatchers.IO) { feedPostsOrEmpty(feed, next) }
            posts[feed] = (posts[feed].orEmpty() + more).distinctBy { it.id }
            more.isEmpty()
        }
        // The page advances even when the page came back empty. From then on, ended blocks further
        // calls.
        pages[feed] = next
        ended[feed] = empty
    }
}
