/*
 * Topic page. It fetches one topic's posts on the IO dispatcher, keyed on the id, and shows them
 * through TopicPostList, which hides blocked authors on each recomposition. The list, load flag
 * and three overlay selections are state owned here. The list's callbacks write them and
 * PostOverlays reads the overlay ones, so a tap in a card reaches the overlay without passing
 * through this function's code.
 */
package com.nortetix.sleep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 话题页（topic/{id}/{name}）：标题为话题名，加载该话题第一页动态。 */
@Composable
fun TopicScreen(id: String, name: String, openPost: (String) -> Unit, openLogin: () -> Unit, openUser: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Also written by the list's onRemoved, which replaces it with a copy that lacks the removed
    // post.
    val posts = remember { mutableStateOf(emptyList<Post>()) }
    // Stays false until the fetch returns, which keeps the empty hint hidden during loading.
    val loaded = remember { mutableStateOf(false) }
    // Set by a card's onImage to the post and the tapped image index; null means nothing is open.
    val viewer = remember { mutableStateOf<Pair<Post, Int>?>(null) }
    val video = remember { mutableStateOf<Post?>(null) }
    val share = remember { mutableStateOf<Post?>(null) }
    // Reruns for a new id. posts is not cleared first, so the previous topic's posts stay until
    // the new ones arrive, and loaded stays true from before.
    LaunchedEffect(id) {
        posts.value = withContext(Dispatchers.IO) { loadLabelPosts(id) }
        loaded.value = true
    }
    Screen(name) {
        TopicPostList(scope, Blocklist.version, posts, loaded, openPost, openUser, openLogin, viewer, video, share)
    }
    // Receives the same three states that the cards write.
    PostOverlays(viewer, video, share, openUser)
}

/** 列表里的居中灰色提示文字。 */
@Composable
fun EmptyLabel(text: String) =
    Text(text, Modifier.fillMaxWidth().padding(vertical = 48.dp, horizontal = 24.dp), color = Jy.faint,
        fontSize = Fs.footnote, textAlign = TextAlign.Center)

/**
 * 话题下的帖子列表：去掉已拉黑作者的帖子；加载完仍为空时显示提示。
 */
@Composable
private fun TopicPostList(scope: CoroutineScope, blockVersion: Int,
    posts: MutableState<List<Post>>,
    loaded: MutableState<Boolean>, onPost: (String) -> Unit,
    onUser: (String) -> Unit, onLogin: () -> Unit,
    viewer: MutableState<Pair<Post, Int>?>,
    video: MutableState<Post?>,
    share: MutableState<Post?>
) {
        // blockVersion 只用来在拉黑名单变化时触发重新过滤
        val vis = posts.value.filter { blockVersion >= 0 && !Blocklist.isBlocked(it.uid) }
        // vis is rebuilt on each recomposition, so blocking or removing a post drops it here
        // without a reload.
        LazyColumn(Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Post ids are the item keys, so ids must be unique within vis. LazyColumn throws on a
            // duplicate key.
            items(vis, key = { it.id }) { p ->
                PostCard(p,
                    scope = scope,
                    onClick = { onPost(p.id) },
                    onImage = { i -> viewer.value = p to i },
                    onPlayVideo = { video.value = p },
                    onShare = { share.value = p },
                    onRemoved = { posts.value = posts.value.filter { it.id != p.id } },
                    onLogin = onLogin,
                    onUser = onUser)
            }
            // The hint waits for loaded, so an empty list during the first fetch shows nothing. It
            // also appears when every post is blocked.
            if (vis.isEmpty() && loaded.value) item { EmptyLabel("这个话题下还没有（或没加载出）的内容") }
        }
}
