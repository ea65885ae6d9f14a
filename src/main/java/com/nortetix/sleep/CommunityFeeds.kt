package com.nortetix.sleep

import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import kotlinx.coroutines.launch

/**
 * Any failure yields null instead of throwing.
 */
private suspend fun toggleLikeOrNull(post: Post): Pair<String, Int?>? {
    return try {
        CommunityApi.toggleLike(post.id)
    } catch (e: Throwable) {
        null
    }
}

private suspend fun nearbyUsersOrEmpty(
    p: Int,
    sex: androidx.compose.runtime.MutableIntState,
    distance: androidx.compose.runtime.MutableIntState,
): List<NearUser> {
    // Any failure gives an empty list, the same as no results.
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
    pages: androidx.compose.runtime.snapshots.SnapshotStateMap<Feed, Int>,
    ended: androidx.compose.runtime.snapshots.SnapshotStateMap<Feed, Boolean>,
    posts: androidx.compose.runtime.snapshots.SnapshotStateMap<Feed, List<Post>>,
    loaded: androidx.compose.runtime.snapshots.SnapshotStateMap<Feed, Boolean>,
    sex: androidx.compose.runtime.MutableIntState,
    distance: androidx.compose.runtime.MutableIntState,
    nearby: androidx.compose.runtime.MutableState<List<NearUser>>,
    feed: Feed,
) {
    val empty = if (feed == Feed.Nearby) {
        val users = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { nearbyUsersOrEmpty(1, sex, distance) }
        nearby.value = users
        users.isEmpty()
    } else {
        val list = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { feedPostsOrEmpty(feed, 1) }
        posts[feed] = list
        list.isEmpty()
    }
    pages[feed] = 1
    ended[feed] = empty
    loaded[feed] = true
}

private suspend fun slideBackToRest(
    shift: androidx.compose.animation.core.Animatable<androidx.compose.ui.geometry.Offset, androidx.compose.animation.core.AnimationVector2D>,
    axis: Int,
    t: androidx.compose.ui.geometry.Offset,
) {
    // Keep only the offset component along the dragging axis.
    shift.snapTo(if (axis == 1) androidx.compose.ui.geometry.Offset(t.x, 0f) else androidx.compose.ui.geometry.Offset(0f, t.y))
}

private suspend fun settleSwipe(
    t: androidx.compose.ui.geometry.Offset,
    v: androidx.compose.ui.geometry.Offset,
    axis: Int,
    w: Float,
    shift: androidx.compose.animation.core.Animatable<androidx.compose.ui.geometry.Offset, androidx.compose.animation.core.AnimationVector2D>,
    onClose: () -> Unit,
    onProfile: (() -> Unit)?,
    h: Float,
) {
    // Projects the release point 0.2 s ahead so a short fast fling still counts: with w = 1000,
    // t.x = 150 and v.x = 500, projX = 250 passes the 220 threshold.
    val projX = t.x + v.x * 0.2f
    val projY = t.y + v.y * 0.2f

    if (axis == 1 && projX > w * 0.22f) { shift.animateTo(androidx.compose.ui.geometry.Offset(w, 0f), tween(180)); onClose(); return }
    // A left swipe acts only when onProfile is given; otherwise it falls through to the spring
    // back.
    if (axis == 1 && projX < -w * 0.22f && onProfile != null) { shift.animateTo(androidx.compose.ui.geometry.Offset(-w, 0f), tween(180)); onProfile(); return }
    // The vertical dismiss uses a fixed 260 threshold, not a share of h.
    if (axis == 2 && projY > 260f) { shift.animateTo(androidx.compose.ui.geometry.Offset(0f, h), tween(180)); onClose(); return }

    // Spring back to 0.
    shift.animateTo(androidx.compose.ui.geometry.Offset.Zero, spring(dampingRatio = 0.9f, stiffness = 500f))
}

/** 翻到底时接着拉下一页并去重追加；拉到空页即视为到底，不再请求。 */
internal fun loadMore(
    ended: androidx.compose.runtime.snapshots.SnapshotStateMap<Feed, Boolean>,
    pages: androidx.compose.runtime.snapshots.SnapshotStateMap<Feed, Int>,
    scope: kotlinx.coroutines.CoroutineScope,
    posts: androidx.compose.runtime.snapshots.SnapshotStateMap<Feed, List<Post>>,
    sex: androidx.compose.runtime.MutableIntState,
    distance: androidx.compose.runtime.MutableIntState,
    nearby: androidx.compose.runtime.MutableState<List<NearUser>>,
    feed: Feed,
) {
    if (ended[feed] == true) return
    scope.launch {
        val next = (pages[feed] ?: 1) + 1
        val empty = if (feed == Feed.Nearby) {
            val more = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { nearbyUsersOrEmpty(next, sex, distance) }
            nearby.value = (nearby.value + more).distinctBy { it.id }
            more.isEmpty()
        } else {
            val more = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { feedPostsOrEmpty(feed, next) }
            posts[feed] = (posts[feed].orEmpty() + more).distinctBy { it.id }
            more.isEmpty()
        }
        pages[feed] = next
        ended[feed] = empty
    }
}
