package com.nortetix.sleep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 动态列表共用的叠加层：看图、播放视频、转发到聊天；关闭时把对应状态清空 */
@Composable
internal fun PostOverlays(
    viewer: MutableState<Pair<Post, Int>?>,
    video: MutableState<Post?>,
    share: MutableState<Post?>,
    onUser: (String) -> Unit,
) {
    viewer.value?.let { (post, index) -> ImageViewer(post.thumbs, index) { viewer.value = null } }
    video.value?.let { post ->
        PostVideoPlayer(post.href, { video.value = null }) {
            video.value = null
            onUser(post.authorId)
        }
    }
    share.value?.let { post -> ShareSheet(ShareCard("dynamic", post.id, post.title, post.cover)) { share.value = null } }
}

/** 转发面板：列出最近的聊天，点一个即把卡片发过去 */
@Composable
fun ShareSheet(card: ShareCard, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { Im.refresh() }
    SheetPage("转发给好友", onDone) {
        val convs = Im.conversations
        if (convs.isEmpty()) EmptyState("还没有聊天", "和好友聊过天后，就能把内容转发给 TA", Icons.Outlined.Forum)
        else LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(convs.size, key = { convs[it].id }) { ForwardChatRow(convs, scope, card, onDone)(this, it) }
        }
    }
}
