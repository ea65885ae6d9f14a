package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.HideSource
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 动态详情（post/{id}）：正文、举报、评论列表，底部写评论或回复；
 * 右上角菜单：自己的动态可删除，别人的可拉黑作者，完成后返回。
 */
@Composable
fun PostDetail(id: String, openLogin: () -> Unit, openUser: (String) -> Unit, back: () -> Unit) {
    val scope = rememberCoroutineScope()
    // 从列表进入时先显示缓存，再以服务器为准
    val postState = remember(id) { mutableStateOf(PostCache.map[id]) }
    val comments = remember(id) { mutableStateOf<List<PostComment>?>(null) }
    val total = remember(id) { mutableIntStateOf(postState.value?.comments ?: 0) }
    var missing by remember(id) { mutableStateOf(false) }
    val replying = remember { mutableStateOf<PostComment?>(null) }
    val focus = remember { FocusRequester() }
    val viewer = remember { mutableStateOf<Int?>(null) }
    val video = remember { mutableStateOf(false) }
    val share = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    LaunchedEffect(id) { missing = !refreshPost(id, postState, comments, total) }

    val post = postState.value
    Screen("动态详情", trailing = {
        if (post != null) Box {
            Icon(Icons.Filled.MoreHoriz, "更多", Modifier.size(24.dp).clickable { menu = true }, tint = Jy.text)
            if (menu) ContextMenu(
                if (post.authorId == Session.uid) listOf(
                    MenuItem("删除", Icons.Outlined.Delete, destructive = true) {
                        if (!busy.value) scope.launch { deletePost(post, busy, back) }
                    }
                ) else listOf(
                    MenuItem("拉黑作者", Icons.Outlined.Block, destructive = true) {
                        if (!busy.value) scope.launch { blockAuthor(post.authorId, busy, back) }
                    }
                ),
                { menu = false }, true
            )
        }
    }) {
        when {
            post != null -> Column(aboveTabBar(Modifier.fillMaxSize())) {
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    item { PostDetailItem(post, scope, id, openUser, postState, viewer, video, share).Item(this) }
                    item { Column(Modifier.padding(horizontal = 16.dp)) { ReportRow(id, openLogin) } }
                    item { PostDetailCommentCount(total).Item(this) }
                    val list = comments.value.orEmpty()
                    items(list.size, key = { list[it].id }) { CommentItemContent(list, scope, replying, focus, comments).Item(this, it) }
                    if (comments.value?.isEmpty() == true) item {
                        Text("还没有评论，来说两句吧", Modifier.padding(16.dp), color = Jy.faint, fontSize = Fs.footnote)
                    }
                }
                CommentBar(id, replying, focus, postState, openLogin) {
                    scope.launch { refreshPost(id, postState, comments, total) }
                }
            }
            missing -> EmptyState("动态不存在或已删除", icon = Icons.Outlined.HideSource)
            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { IosSpinner() }
        }
    }

    if (post != null) {
        viewer.value?.let { ImageViewer(post.thumbs, it) { viewer.value = null } }
        if (video.value) PostVideoPlayer(post.href, { video.value = false }) {
            video.value = false
            openUser(post.authorId)
        }
        if (share.value) ShareSheet(ShareCard("dynamic", post.id, post.title, post.cover)) { share.value = false }
    }
}

/** 底部输入条：未登录先去登录；发送成功后清空并刷新评论 */
@Composable
private fun CommentBar(
    id: String,
    replying: MutableState<PostComment?>,
    focus: FocusRequester,
    postState: MutableState<Post?>,
    openLogin: () -> Unit,
    onSent: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    val reply = replying.value
    Column(Modifier.fillMaxWidth().background(Jy.card).padding(horizontal = 16.dp, vertical = 10.dp)) {
        if (reply != null) Row(verticalAlignment = Alignment.CenterVertically) {
            Text("回复 @${reply.nickname}", Modifier.weight(1f), color = Jy.faint, fontSize = Fs.caption, maxLines = 1)
            Text("取消", Modifier.clickable { replying.value = null }.padding(4.dp), color = Jy.primarySoft, fontSize = Fs.caption)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            PlainField(text, { text = it }, "说点什么…", Modifier.weight(1f).focusRequester(focus))
            BarButton("发送", bold = true, enabled = text.isNotBlank() && !sending, onClick = {
                if (!AppState.loggedIn) openLogin()
                else scope.launch {
                    sending = true
                    withContext(Dispatchers.IO) {
                        PostDetailSendComment(id, reply, text.trim(), reply?.id ?: "0", postState)(this)
                    }.onSuccess {
                        text = ""
                        replying.value = null
                        AppState.show("评论成功")
                        onSent()
                    }.onFailure { AppState.show(it.message ?: "评论失败") }
                    sending = false
                }
            })
        }
    }
}

/** 一条评论：头像、昵称、内容、时间、点赞，下面是回复；点评论或回复即回复对方 */
@Composable
internal fun CommentRow(comment: PostComment, onReply: (PostComment) -> Unit, onLike: (PostComment) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onReply(comment) }.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Avatar(comment.avatar, 34)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(comment.nickname, color = Jy.text2, fontSize = Fs.footnote, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(comment.content, color = Jy.text, fontSize = Fs.callout)
            if (comment.datetime.isNotBlank()) Text(comment.datetime, color = Jy.faint, fontSize = Fs.caption)
            if (comment.replies.isNotEmpty()) Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Jy.cardSoft).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                comment.replies.forEach { r ->
                    Text(
                        buildAnnotatedString {
                            withStyle(SpanStyle(color = Jy.primarySoft)) { append(r.nickname) }
                            append("：" + r.content)
                        },
                        Modifier.fillMaxWidth().clickable { onReply(r) }, color = Jy.text2, fontSize = Fs.footnote
                    )
                }
            }
        }
        Column(Modifier.clickable { onLike(comment) }.padding(start = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                if (comment.isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, "点赞",
                Modifier.size(18.dp), tint = if (comment.isLiked) iosRed else Jy.faint
            )
            Text(comment.likes, color = Jy.faint, fontSize = Fs.caption2)
        }
    }
}

/** 回复某条评论：记下对象并把焦点移到输入框 */
internal fun beginReply(replying: MutableState<PostComment?>, focus: FocusRequester, c: PostComment) {
    replying.value = c
    focus.requestFocus()
}

/** 评论点赞/取消（需登录），按服务器返回的状态改写列表里这一条（含回复） */
internal fun likeComment(scope: CoroutineScope, comments: MutableState<List<PostComment>?>, c: PostComment) {
    if (!AppState.loggedIn) { AppState.show("请先登录"); return }
    val sign = Signer.sign(mapOf("uid" to Session.uid, "commentid" to c.id))
    scope.launch {
        withContext(Dispatchers.IO) { addCommentLikeResult(c, sign) }
            .onSuccess { o ->
                val liked = o?.str("islike").orEmpty().ifBlank { if (c.isLiked) "0" else "1" }
                val likes = o?.str("likes").orEmpty().ifBlank { c.likes }
                comments.value = comments.value?.map { it.withLike(c.id, liked, likes) }
            }
            .onFailure { AppState.show("操作失败，请稍后再试") }
    }
}

private fun PostComment.withLike(cid: String, liked: String, likes: String): PostComment =
    if (id == cid) copy(islike = liked, likes = likes) else copy(replies = replies.map { it.withLike(cid, liked, likes) })

/** 评论列表（Dynamic.getComments，第 1 页），每条带 replylist */
internal fun loadPostComments(id: String): List<PostComment> =
    Api.get("Dynamic.getComments", mapOf("dynamicid" to id, "p" to "1")).jsonList().map { PostComment.from(it) }

/** 重新取动态与评论；动态取不到且没有缓存时返回 false */
private suspend fun refreshPost(
    id: String,
    postState: MutableState<Post?>,
    comments: MutableState<List<PostComment>?>,
    total: MutableIntState,
): Boolean {
    withContext(Dispatchers.IO) { loadPost(id) }?.let {
        postState.value = it
        total.intValue = it.comments
    }
    comments.value = withContext(Dispatchers.IO) { runCatching { loadPostComments(id) }.getOrDefault(emptyList()) }
    return postState.value != null
}
