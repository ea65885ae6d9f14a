package com.nortetix.sleep

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 消息 Tab：聊天 | 通知 两页；未登录时引导登录。 */
@Composable
fun MessageScreen(
    openLogin: () -> Unit,
    openChat: (uid: String, name: String) -> Unit,
    openService: () -> Unit,
    openFeedback: () -> Unit,
    openPost: (String) -> Unit,
    openComments: (videoId: String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val notes = remember { mutableStateOf<List<Notify>>(emptyList()) }
    val notifyUnread = remember { mutableIntStateOf(0) }
    // 中奖通知点开后待填地址的那一条
    val addressFor = remember { mutableStateOf<Notify?>(null) }
    val pager = rememberPagerState { 2 }
    val loggedIn = AppState.loggedIn
    LaunchedEffect(loggedIn) {
        if (loggedIn) { Im.refresh(); messageScreenLoad(notes, notifyUnread) } else notes.value = emptyList()
    }
    // 看过通知页即清掉通知角标
    LaunchedEffect(pager.currentPage) { if (pager.currentPage == 1) notifyUnread.intValue = 0 }
    Column(Modifier.fillMaxSize().padding(top = LocalStatusTop.current)) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            listOf("聊天" to Im.totalUnread, "通知" to notifyUnread.intValue).forEachIndexed { i, (t, n) ->
                Box(Modifier.clickable { scope.launch { pager.animateScrollToPage(i) } }) {
                    Text(t, color = if (pager.currentPage == i) Jy.text else Jy.faint,
                        fontSize = if (pager.currentPage == i) Fs.title2 else Fs.headline, fontWeight = FontWeight.Bold)
                    if (loggedIn && n > 0) UnreadBadge(n, Modifier.align(Alignment.TopEnd).offset(x = 12.dp, y = (-4).dp))
                }
            }
        }
        if (!loggedIn) {
            EmptyState("登录后查看消息", "和朋友聊聊天，查看点赞、评论与中奖通知", Icons.Outlined.ChatBubbleOutline)
            PrimaryButton("去登录", modifier = Modifier.padding(horizontal = 48.dp), onClick = openLogin)
        } else {
            val nav = LocalNav.current
            HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
                MessagePagerContent(page, openChat, openService, openFeedback, openPost, openComments, nav, scope, notes, addressFor)
            }
        }
    }
    addressFor.value?.let { n ->
        WinAddressSheet(n.recordId, onDone = { scope.launch { messageScreenLoad(notes, notifyUnread) } }) { addressFor.value = null }
    }
}

/** 红色未读角标（超过 99 显示 "99"） */
@Composable
private fun UnreadBadge(n: Int, modifier: Modifier = Modifier) = Text(
    if (n > 99) "99" else n.toString(),
    modifier.clip(CircleShape).background(Color.Red).padding(horizontal = 5.dp, vertical = 1.dp),
    color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
)

/** 聊天页：客服 / 反馈入口 + 会话列表 */
@Composable
fun ChatBody(onChat: (String, String) -> Unit, onService: () -> Unit, onFeedback: () -> Unit) {
    val convs = Im.conversations
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            ChatEntry("客服", "有问题找我们", Icons.Filled.Headset, Modifier.weight(1f), onService)
            ChatEntry("反馈", "意见与建议", Icons.Filled.Edit, Modifier.weight(1f), onFeedback)
        }
        if (convs.isEmpty()) EmptyState("还没有聊天", "去社区认识新朋友吧", Icons.Filled.Forum)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = LocalTabInset.current)) {
            items(convs.size, ChatBodyKeyAt({ it.id }, convs), ChatBodyContentTypeAt(ChatBodyNullContentType, convs)) { ChatBodyRowContent(convs, onChat)(this, it) }
        }
    }
}

@Composable
private fun ChatEntry(title: String, sub: String, icon: androidx.compose.ui.graphics.vector.ImageVector, modifier: Modifier, onClick: () -> Unit) {
    Row(modifier.glassCard(14.dp).clickable(onClick = onClick).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(36.dp).clip(CircleShape).background(Jy.brand), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(20.dp), tint = Color.White)
        }
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, color = Jy.text, fontSize = Fs.subheadline, fontWeight = FontWeight.SemiBold)
            Text(sub, color = Jy.faint, fontSize = Fs.caption)
        }
    }
}

/** 通知页：互动 / 中奖 / 发货 / 系统通知列表 */
@Composable
fun ActivityBody(list: List<Notify>, onOpen: (Notify) -> Unit, onDelete: (Notify) -> Unit) {
    if (list.isEmpty()) {
        EmptyState("暂无通知", "收到的赞、评论、关注和中奖消息会显示在这里", Icons.Outlined.Notifications)
        return
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = LocalTabInset.current)) {
        items(list.size, ActivityBodyKeyAt({ it.id }, list), ActivityBodyContentTypeAt(ActivityBodyNullContentType, list)) { ActivityBodyRowContent(list, onOpen, onDelete)(this, it) }
    }
}

/** 一条通知：头像、昵称、类型、内容、时间；中奖 / 发货附发货状态。长按删除。 */
@Composable
fun NotifyRow(n: Notify, onOpen: () -> Unit, onDelete: () -> Unit) {
    Pressable(listOf(MenuItem("删除通知", Icons.Outlined.Delete, destructive = true, onClick = onDelete)), onOpen) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            Avatar(n.avatar, 44)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(n.nickname.ifBlank { "近屿" }, color = Jy.text, fontSize = Fs.subheadline, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                    Spacer(Modifier.width(6.dp))
                    Text(n.typeText, color = Jy.primarySoft, fontSize = Fs.caption2,
                        modifier = Modifier.clip(CircleShape).background(Jy.primary.copy(alpha = 0.16f)).padding(horizontal = 6.dp, vertical = 1.dp))
                }
                Text(n.content, color = Jy.text2, fontSize = Fs.footnote, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (n.isDelivery) Text(n.deliveryText, color = if (n.expressStatus == "1") Jy.accent else iosRed, fontSize = Fs.caption)
                Text(n.time, color = Jy.faint, fontSize = Fs.caption2)
            }
        }
    }
}

/** 一条会话：头像（带未读角标）、昵称、最后一条、时间。长按可删除。 */
@Composable
fun ConversationRow(conv: ImConv, onOpen: () -> Unit, onDelete: () -> Unit) {
    Pressable(listOf(MenuItem("删除会话", Icons.Outlined.Delete, destructive = true, onClick = onDelete)), onOpen) {
        Row(Modifier.fillMaxWidth().background(Jy.bgMid).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                Avatar(conv.face, 50)
                if (conv.unread > 0) UnreadBadge(conv.unread, Modifier.align(Alignment.TopEnd).offset(x = 4.dp, y = (-2).dp))
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(conv.name, color = Jy.text, fontSize = Fs.subheadline, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(conv.last, color = Jy.text2, fontSize = Fs.footnote, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (conv.time > 0) Text(chatTime(conv.time), color = Jy.faint, fontSize = Fs.caption2)
        }
    }
}

/** 会话时间（秒）：今天显示时:分，否则月-日 */
private fun chatTime(sec: Long): String {
    val day = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
    val d = Date(sec * 1000)
    return SimpleDateFormat(if (day.format(d) == day.format(Date())) "HH:mm" else "MM-dd", Locale.CHINA).format(d)
}

/** 左滑露出红色「删除」：松手超过一半即停在展开处，点删除执行 onDelete，点行本身收回。 */
@Composable
fun SwipeDeleteRow(onDelete: () -> Unit, content: @Composable () -> Unit) {
    val scope = rememberCoroutineScope()
    val offset = remember { Animatable(0f) }
    val revealPx = with(LocalDensity.current) { 80.dp.toPx() }
    // 本次手势开始时的位移：onDrag 给的是累计量
    val base = remember { floatArrayOf(0f) }
    Box(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        Box(Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(80.dp).background(iosRed)
            .clickable { scope.launch { resetSwipe(offset) }; onDelete() }, contentAlignment = Alignment.Center) {
            Text("删除", color = Color.White, fontSize = Fs.subheadline)
        }
        Box(Modifier.offset { IntOffset(offset.value.roundToInt(), 0) }.swipeGesture(Unit,
            allow = { d, _ -> base[0] = offset.value; d == 1 },
            onDrag = { _, total -> scope.launch { dragSwipe(offset, base[0] + total.x - offset.value, revealPx) } },
            onEnd = { _, _, _ -> scope.launch { settleSwipe(offset, revealPx) } },
        )) {
            content()
            // 展开时盖一层：点一下先收回，不误开会话
            if (offset.value < 0f) Box(Modifier.matchParentSize().clickable(remember { MutableInteractionSource() }, null) {
                scope.launch { closeSwipe(offset) }
            })
        }
    }
}

/** 通知列表（User.getNotifyList 第一页）与未读数 */
suspend fun loadActivity(notes: MutableState<List<Notify>>, notifyUnread: MutableIntState) {
    val list = withContext(Dispatchers.IO) { runCatching { Api.get("User.getNotifyList", mapOf("p" to "1")).jsonList() }.getOrNull() } ?: return
    notes.value = list.map { Notify.from(it) }
    notifyUnread.intValue = list.count { it.str("isread") != "1" }
}

/** 删除一条通知（User.delNotify） */
fun deleteNoteRemote(n: Notify): Result<Any> = runCatching { Api.get("User.delNotify", mapOf("id" to n.id)) }
