/*
 * Shows a video's comment sheet: entering loads comments through videoCommentsLoad, which fills
 * the shared loading, total and comments holders, and a field at the bottom sends new ones.
 * Sending goes through submitVideoComment with the same holders; the screen reads a larger total
 * afterwards as success. Comments from users in Blocklist are dropped at load time, so the total
 * shown can exceed the rows listed. Sending while logged out only calls openLogin.
 */
package com.nortetix.sleep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 视频评论抽屉：评论列表 + 底部输入（未登录点发送去登录）。 */
@Composable
fun VideoCommentsScreen(id: String, openLogin: () -> Unit) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    // Count reported by the server, or the list size when it has none.
    val total = remember { mutableIntStateOf(0) }
    val comments = remember { mutableStateOf(emptyList<PostComment>()) }
    var text by remember { mutableStateOf("") }
    // True while a send is running; it keeps the send button disabled.
    var sending by remember { mutableStateOf(false) }
    // Keyed on id, so opening another video reloads from scratch.
    LaunchedEffect(id) { videoCommentsLoad(loading, id, total, comments) }
    Column(Modifier.fillMaxSize()) {
        // Shows the server total, which may differ from the filtered row count.
        Text("${total.intValue} 条评论", color = Jy.text, fontSize = Fs.subheadline, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 10.dp))
        BarHairline()
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // A spinner or empty state only when there are no rows; during a reload any rows
            // already there stay visible.
            if (comments.value.isEmpty()) {
                if (loading.value) IosSpinner() else EmptyState("暂无评论", "快来抢沙发吧", icon = Icons.Outlined.ChatBubbleOutline)
            } else LazyColumn(Modifier.fillMaxSize()) {
                items(comments.value, key = { it.id }) { VideoCommentRow(it) }
            }
        }
        BarHairline()
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            PlainField(text, { text = it }, "说点什么…", Modifier.weight(1f))
            // Needs non-blank text and no send in progress, so a double tap cannot post twice.
            BarButton("发送", bold = true, enabled = text.isNotBlank() && !sending, onClick = {
                if (!AppState.loggedIn) openLogin() else scope.launch {
                    sending = true
                    // Count before sending; comparing with it afterwards is the only success
                    // signal here.
                    val before = total.intValue
                    // Sends the trimmed text; the holders are passed so the list and total can be
                    // refreshed.
                    submitVideoComment(id, text.trim(), loading, total, comments)
                    // 发送成功才会重载出更多条数；失败时保留输入便于重发
                    if (total.intValue > before) text = ""
                    // Cleared on both paths so the button comes back after a failure.
                    sending = false
                }
            })
        }
    }
}

/**
 * One comment row: avatar, nickname, content, and the time only when it is non-blank.
 */
@Composable
private fun VideoCommentRow(c: PostComment) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Avatar(c.avatar, 36)
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(c.nickname, color = Jy.text2, fontSize = Fs.footnote)
            Text(c.content, color = Jy.text, fontSize = Fs.subheadline)
            if (c.datetime.isNotBlank()) Text(c.datetime, color = Jy.faint, fontSize = Fs.caption)
        }
    }
}

/** 拉取视频评论（Video.getComments → info[0] = {total, list}）。 */
suspend fun videoCommentsLoad(loading: MutableState<Boolean>, id: String, total: MutableIntState, comments: MutableState<List<PostComment>>) {
    // Set first so the empty area shows a spinner while the request runs.
    loading.value = true
    // runCatching inside the IO block turns network and parse exceptions into a failure result;
    // element 0 of the response holds total and list, and a missing element gives null.
    withContext(Dispatchers.IO) { runCatching { Api.get("Video.getComments", mapOf("videoid" to id)).optJSONObject(0) } }
        .onSuccess { o ->
            comments.value = o?.optJSONArray("list")?.jsonList()?.map(PostComment::from).orEmpty()
                .filterNot { Blocklist.isBlocked(it.uid) }
            // Missing "total" falls back to the filtered size, e.g. 5 rows left gives 5; a null
            // object gives 0.
            total.intValue = o?.optInt("total", comments.value.size) ?: 0
        }
        .onFailure { AppState.show(it.message ?: "评论加载失败") }
    // Cleared after success and failure alike; on failure the earlier comments stay as they were.
    loading.value = false
}
