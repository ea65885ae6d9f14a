package com.nortetix.sleep

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 「⋯」管理菜单：举报（有 postId 时举报该动态，否则举报此用户）与拉黑；完成后调用 onChanged。
 * 举报需登录，未登录时转到登录。
 */
@Composable
fun ModerationMenu(uid: String, name: String, postId: String?, onChanged: () -> Unit, modifier: Modifier, tint: Color) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    var open by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    var blocking by remember { mutableStateOf(false) }
    Box(modifier.clickable(enabled = !busy.value) { open = true }, contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.MoreHoriz, "更多", tint = tint)
        if (open) ContextMenu(listOf(
            MenuItem("举报", Icons.Outlined.Flag) { if (!AppState.loggedIn) nav.navigate("login") else reporting = true },
            MenuItem("拉黑", Icons.Outlined.Block, destructive = true) { blocking = true },
        ), { open = false }, true)
    }
    if (reporting) IosAlert("举报", "请选择举报原因", reportReasons.map { reason ->
        AlertButton(reason) {
            reporting = false
            scope.launch {
                if (postId != null) reportDynamic(busy, postId, reason) else reportUser(busy, uid, reason)
                onChanged()
            }
        }
    } + AlertButton("取消", bold = true) { reporting = false }) { reporting = false }
    if (blocking) IosAlert("拉黑「$name」？", "拉黑后将不再看到 TA 的动态与消息", listOf(
        AlertButton("取消") { blocking = false },
        AlertButton("拉黑", destructive = true) { blocking = false; scope.launch { blockAuthor(uid, busy, onChanged) } },
    )) { blocking = false }
}

/** 举报用户：User.report {touid, content}，与举报动态同样提示。 */
internal suspend fun reportUser(busy: MutableState<Boolean>, uid: String, reason: String) {
    busy.value = true
    withContext(Dispatchers.IO) { runCatching { Api.get("User.report", mapOf("touid" to uid, "content" to reason)) } }
        .onSuccess { AppState.show("举报成功，我们会尽快处理") }
        .onFailure { AppState.show(it.message ?: "举报失败") }
    busy.value = false
}
