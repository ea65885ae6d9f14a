package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 话题 / 搜索列表里的动态卡片：DynamicRow 加右上角菜单（自己的动态可删除，别人的可举报、拉黑作者），
 * 删除、举报或拉黑后调用 onRemoved。不给 onLike 时，卡片自己点赞并更新显示。
 */
@Composable
fun PostCard(
    post: Post, scope: CoroutineScope, onClick: () -> Unit, onImage: (Int) -> Unit, onPlayVideo: () -> Unit,
    onShare: () -> Unit, onRemoved: () -> Unit, onLogin: () -> Unit, onUser: (String) -> Unit,
    onLike: (() -> Unit)? = null,
) {
    val shown = remember(post) { mutableStateOf(post) }
    val busy = remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    val p = shown.value
    val mine = p.authorId == Session.uid
    Box(Modifier.padding(horizontal = 12.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Jy.card)) {
        val like: () -> Unit = onLike ?: { scope.launch { CommunityApi.liked(listOf(p), p)?.let { shown.value = it[0] } } }
        DynamicRow(p, like, onClick, onImage, { onUser(p.authorId) }, onLogin, onPlayVideo, onShare, if (mine) ({ menu = true }) else null)
        if (mine) {
            if (menu) ContextMenu(listOf(MenuItem("删除", Icons.Outlined.Delete, destructive = true) {
                if (!busy.value) scope.launch { deletePost(p, busy, onRemoved) }
            }), { menu = false }, true)
        } else ModerationMenu(p.authorId, p.nickname, p.id, onRemoved,
            Modifier.align(Alignment.TopEnd).padding(top = 14.dp, end = 12.dp).size(32.dp), Jy.faint)
    }
}
