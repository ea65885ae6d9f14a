package com.nortetix.sleep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * 话题下的帖子列表：去掉已拉黑作者的帖子；加载完仍为空时显示提示。
 */
@Composable
private fun TopicScreen(scope: CoroutineScope, blockVersion: Int,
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
