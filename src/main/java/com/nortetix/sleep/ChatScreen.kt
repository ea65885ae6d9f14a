/*
 * Builds the one-to-one chat screen in Compose. ChatScreen keeps all screen state in remembered
 * holders and reloads the message list through effects keyed on the peer id and two Im tick
 * values. It hands each message to Bubble along with click, revoke and delete callbacks built for
 * that message. Every send path (text, image, voice, location) ends in append, which either adds
 * the returned line to the list or shows a failure toast. Voice playback goes through playSound,
 * which shares a one-slot player array and the playingId state with the bubbles, so starting a
 * clip first releases the previous one and only the matching bubble shows the playing icon.
 */
package com.nortetix.sleep

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 客服的 IM 账号 */
private const val SERVICE_UID = "administrator"

/**
 * EmojiPanel lays this list out eight per row, so its 32 entries make four full rows.
 */
private val emojis = listOf("😀", "😂", "🥰", "😊", "😴", "🌙", "⭐", "🌟", "💤", "☕", "🍵", "🎧", "🎵", "👍", "👏", "🙏",
    "🤗", "😢", "😭", "😅", "😳", "🥱", "😌", "❤️", "💜", "🌧️", "🌈", "🔥", "🎉", "🌸", "🐱", "🐶")

/** 一对一聊天：文字、表情、图片、语音（按住说话）、位置；点消息按类型打开，长按撤回 / 删除。 */
@Composable
fun ChatScreen(uid: String, name: String, openPost: (String) -> Unit, openUser: (String) -> Unit) {
    val context = LocalContext.current
    val nav = LocalNav.current
    val focus = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // The list is replaced whole on reload and grown by append. Its size is the key of the
    // auto-scroll effect below.
    val messages = remember { mutableStateOf<List<ImLine>>(emptyList()) }
    // A one-slot array rather than Compose state, so playSound can swap and release the current
    // MediaPlayer without causing recomposition. The same array goes to ChatDisposeEffect when the
    // screen leaves.
    val players = remember { arrayOfNulls<MediaPlayer>(1) }
    // Holds the id of the message whose clip is playing, or is empty when none is. Each Bubble
    // gets true only when this equals its own id.
    val playingId = remember { mutableStateOf("") }
    // A non-blank value opens the full-screen image dialog at the end of this function, and video
    // works the same way for the video dialog. Setting either back to empty closes it.
    val viewer = remember { mutableStateOf("") }
    val video = remember { mutableStateOf("") }
    val recorder = remember { VoiceRecorder(context) }
    val recording = remember { mutableStateOf(false) }
    // Set by the press gesture while recording. It switches the overlay icon, colour and hint
    // between send and cancel.
    val willCancel = remember { mutableStateOf(false) }
    val voiceMode = remember { mutableStateOf(false) }
    val showEmoji = remember { mutableStateOf(false) }
    val showTools = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    // Stays null until the profile fetch returns, and Bubble then falls back to each line's own
    // face.
    val peerFace = remember { mutableStateOf<String?>(null) }
    val following = remember { mutableStateOf(false) }
    val followBusy = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // The follow button is hidden for the service account and for the signed-in user's own id.
    // When no user is signed in, only the service check applies.
    val canFollow = uid != SERVICE_UID && uid != AppState.user?.id

    // 进入即读历史（并标记已读）；收到新消息或撤回时重读
    LaunchedEffect(uid, Im.incomingTick, Im.revokeTick) { messages.value = Im.history(uid) }
    // Keyed on uid only, so the profile is fetched once per conversation and off the main thread.
    // A null result leaves both avatar and follow state unchanged, and isattent must be exactly
    // "1" to count as following.
    LaunchedEffect(uid) {
        withContext(Dispatchers.IO) { fetchPmUserInfo(uid) }?.let {
            peerFace.value = it.str("avatar")
            following.value = it.str("isattent") == "1"
        }
    }
    // Keyed on the list size, so a reload that keeps the same count does not scroll. Otherwise it
    // jumps to the last index, e.g. five messages scroll to index 4.
    LaunchedEffect(messages.value.size) { if (messages.value.isNotEmpty()) listState.scrollToItem(messages.value.size - 1) }
    // Keyed on Unit, so the disposal runs only when the screen leaves composition. It receives the
    // shared player slot and the recorder.
    DisposableEffect(Unit) { ChatDisposeEffect(players, recorder) }

    // A denial shows a toast. A grant only closes the prompt, because nothing is recorded from
    // this callback.
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (!ok) AppState.show("需要麦克风权限才能发送语音")
    }
    // Place.sync runs on the IO dispatcher before the coordinates are read as strings. A blank or
    // non-numeric lng or lat gives the toast and nothing is sent. A blank city is replaced by a
    // default label.
    val sendLocation = {
        scope.launch {
            withContext(Dispatchers.IO) { Place.sync() }
            val lng = Place.lng.toDoubleOrNull()
            val lat = Place.lat.toDoubleOrNull()
            if (lng == null || lat == null) AppState.show("暂时无法获取你的位置")
            else append(scope, messages, Im.sendLocation(uid, Place.city.ifBlank { "我的位置" }, lng, lat), "位置发送失败")
        }
    }
    // A grant takes the same path as when the permission was already held.
    val locPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) sendLocation() else AppState.show("需要定位权限才能发送位置")
    }
    // A null uri (the picker was closed) does nothing. Any exception from pickImagePath becomes a
    // null path, so append shows the image failure toast without calling Im.sendImage.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            val path = withContext(Dispatchers.IO) { runCatching { pickImagePath(context, uri) }.getOrNull() }
            append(scope, messages, path?.let { Im.sendImage(uid, it) }, "图片发送失败")
        }
    }
    // The mute check comes before the empty check, so a muted user sees the notice even with blank
    // input. The field is cleared before the send starts, and a null result puts the trimmed text
    // back: " hi " is sent as "hi", and on failure "hi" returns to the field.
    val sendText = {
        val t = input.value.trim()
        val muted = SafetyCenter.muteText()
        if (muted != null) AppState.show(muted)
        else if (t.isNotEmpty()) {
            input.value = ""
            scope.launch {
                val line = Im.send(uid, t)
                if (line == null) input.value = t
                append(scope, messages, line, "发送失败")
            }
        }
    }

    // followBusy is set before the coroutine starts, so the disabled button blocks a second tap
    // while it runs. Nothing in this screen clears it again; followToggle receives both states.
    Screen(name, trailing = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (canFollow) BarButton(if (following.value) "已关注" else "关注", enabled = !followBusy.value, onClick = {
                followBusy.value = true
                scope.launch { followToggle(uid, following, followBusy) }
            })
            // The profile icon is hidden for the service account.
            if (uid != SERVICE_UID) Icon(Icons.Filled.Person, "资料", Modifier.size(22.dp).clickable { openUser(uid) }, tint = Jy.text2)
        }
    }) {
        // Consuming the navigation bar insets before imePadding keeps the keyboard padding from
        // adding the navigation bar height a second time.
        Column(aboveTabBar(Modifier.fillMaxSize()).consumeWindowInsets(WindowInsets.navigationBars).imePadding()) {
            // A tap on the list goes to dismissOnTap with the focus manager and the emoji flag.
            // The Unit key keeps this handler from restarting on recomposition.
            LazyColumn(Modifier.weight(1f).fillMaxWidth().pointerInput(Unit) { dismissOnTap(focus, showEmoji) }, listState,
                contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Items are keyed by message id. remember(m) keeps each callback object until m
                // changes by equals, so a recomposition does not rebuild the three lambdas.
                items(messages.value, key = { it.id }) { m ->
                    Bubble(m, peerFace.value, playingId.value == m.id,
                        remember(m) { MessageClickAction(m, context, openPost, nav, viewer, players, scope, playingId, video) },
                        remember(m) { MessageRevokeAction(scope, m, messages) },
                        remember(m) { MessageDeleteAction(scope, m, messages) })
                }
            }
            Row(Modifier.fillMaxWidth().background(Jy.bgTop).padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Switching between voice and text mode also closes the emoji and tool panels.
                BarIcon(if (voiceMode.value) Icons.Filled.Keyboard else Icons.Filled.Mic, if (voiceMode.value) "键盘" else "语音") {
                    voiceMode.value = !voiceMode.value; showEmoji.value = false; showTools.value = false
                }
                if (voiceMode.value) {
                    // The gesture is keyed on uid, so it restarts only when the conversation
                    // changes. It gets the recorder, both recording flags and the message list,
                    // which it can append to.
                    Box(Modifier.weight(1f).clip(CircleShape).background(if (recording.value) Jy.primary.copy(alpha = 0.85f) else Jy.card)
                        .pointerInput(uid) { voicePressGesture(context, micPerm, recorder, scope, recording, willCancel, uid, messages) }
                        .padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                        Text(if (recording.value) "松开 发送" else "按住 说话", color = Jy.text, fontSize = Fs.subheadline, fontWeight = FontWeight.Bold)
                    }
                } else {
                    PlainField(input.value, { input.value = it }, "说点什么…",
                        Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(Jy.card).padding(horizontal = 14.dp, vertical = 10.dp),
                        singleLine = false)
                }
                // This clears focus, leaves voice mode and closes the tools panel before toggling
                // the emoji panel.
                BarIcon(Icons.Filled.EmojiEmotions, "表情") {
                    focus.clearFocus(); voiceMode.value = false; showTools.value = false; showEmoji.value = !showEmoji.value
                }
                // The send button shows only in text mode with non-blank input; otherwise the plus
                // button takes its place. Input made only of spaces therefore shows the plus
                // button.
                if (!voiceMode.value && input.value.isNotBlank()) {
                    Box(Modifier.size(36.dp).clip(CircleShape).background(Jy.brand).clickable(onClick = sendText), contentAlignment = Alignment.Center) {
                        Icon(Icons.AutoMirrored.Filled.Send, "发送", Modifier.size(18.dp), tint = Color.White)
                    }
                } else BarIcon(Icons.Filled.Add, "更多") { focus.clearFocus(); showEmoji.value = false; showTools.value = !showTools.value }
            }
            // A picked emoji is appended to the end of the input, not inserted at the cursor.
            if (showEmoji.value) EmojiPanel { e -> input.value += e }
            if (showTools.value) Row(Modifier.fillMaxWidth().background(Jy.bgTop).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                // The picker is limited to image MIME types. The result goes to the pickImage
                // launcher above.
                ToolButton(Icons.Filled.PhotoLibrary, "相册") { showTools.value = false; pickImage.launch("image/*") }
                ToolButton(Icons.Filled.Place, "位置") {
                    showTools.value = false
                    // Only coarse location is requested. When it is already granted, the location
                    // is sent at once with no prompt.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) sendLocation()
                    else locPerm.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                }
            }
        }
    }
    // Drawn after Screen, so it sits on top of the whole chat while recording.
    if (recording.value) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.clip(RoundedCornerShape(16.dp)).background(Color.Black.copy(alpha = 0.7f)).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(if (willCancel.value) Icons.Filled.Close else Icons.Filled.GraphicEq, null, Modifier.size(48.dp),
                tint = if (willCancel.value) iosRed else Color.White)
            Text(if (willCancel.value) "松开手指，取消发送" else "手指上滑，取消发送", color = if (willCancel.value) iosRed else Color.White, fontSize = Fs.footnote)
        }
    }
    // The platform default width is turned off so the black backdrop fills the screen. Both
    // dismissal and a tap anywhere clear viewer.
    if (viewer.value.isNotBlank()) Dialog({ viewer.value = "" }, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black).clickable { viewer.value = "" }, contentAlignment = Alignment.Center) {
            AsyncImage(mediaModel(viewer.value), null, Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
        }
    }
    // The close icon is pushed below the status bar by LocalStatusTop plus 12dp.
    if (video.value.isNotBlank()) Dialog({ video.value = "" }, DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            ClipPlayer(video.value, Modifier.fillMaxSize())
            Icon(Icons.Filled.Close, "关闭", Modifier.align(Alignment.TopEnd).padding(top = LocalStatusTop.current + 12.dp, end = 16.dp)
                .size(28.dp).clickable { video.value = "" }, tint = Color.White)
        }
    }
}

@Composable
private fun BarIcon(icon: ImageVector, label: String, onClick: () -> Unit) =
    Icon(icon, label, Modifier.size(26.dp).clickable(onClick = onClick), tint = Jy.primarySoft)

@Composable
private fun ToolButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(56.dp).clip(RoundedCornerShape(14.dp)).background(Jy.card), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(26.dp), tint = Jy.text)
        }
        Spacer(Modifier.size(6.dp))
        Text(label, color = Jy.text2, fontSize = Fs.caption)
    }
}

/** 表情面板：最近使用（EmojiFavs）在前 */
@Composable
private fun EmojiPanel(onPick: (String) -> Unit) {
    // The panel leaves composition whenever showEmoji turns off, so this saved list is loaded
    // again from EmojiFavs each time it opens.
    val favs = remember { mutableStateOf(EmojiFavs.load()) }
    Column(Modifier.fillMaxWidth().background(Jy.bgTop).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (favs.value.isNotEmpty()) Text("最近使用", color = Jy.faint, fontSize = Fs.caption)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A tap on a recent emoji only inserts it; the order of the saved list is not changed.
            items(favs.value) { e -> Text(e, Modifier.clickable { onPick(e) }.padding(4.dp), fontSize = Fs.title3) }
        }
        emojis.chunked(8).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                row.forEach { e ->
                    Text(e, Modifier.clickable {
                        onPick(e)
                        // Moves the picked emoji to the front, drops its old copy and keeps eight
                        // at most. Picking 😀 from [🌙, 😀, ⭐] gives [😀, 🌙, ⭐].
                        favs.value = (listOf(e) + favs.value.filter { it != e }).take(8)
                        EmojiFavs.save(favs.value)
                    }.padding(4.dp), fontSize = Fs.title3)
                }
            }
        }
    }
}

/** 本机文件（自己刚发的图）直接读，否则按服务器地址取 */
private fun mediaModel(path: String): Any = if (File(path).isFile) File(path) else Api.abs(path)

/** 一条消息气泡：按类型画文字 / 图片 / 语音 / 视频 / 位置 / 卡片 / 撤回；长按撤回（自己的）或删除。 */
@Composable
fun Bubble(line: ImLine, peerFace: String?, playing: Boolean, onClick: () -> Unit, onRecall: () -> Unit, onDelete: () -> Unit) {
    // A revoked line draws only the centred notice and returns early, so it gets no menu and no
    // click.
    if (line.kind == "revoked") {
        Text(if (line.self) "你撤回了一条消息" else "对方撤回了一条消息", Modifier.fillMaxWidth(), color = Jy.faint,
            fontSize = Fs.caption, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        return
    }
    // Revoke is offered only on your own messages. Delete is always offered.
    val menu = buildList {
        if (line.self) add(MenuItem("撤回", onClick = onRecall))
        add(MenuItem("删除", destructive = true, onClick = onDelete))
    }
    val shape = RoundedCornerShape(14.dp)
    // The fill colour is used only by the voice and text bubbles; the other kinds draw their own
    // backgrounds.
    val fill = if (line.self) Jy.primary else Jy.cardSoft
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (line.self) Arrangement.End else Arrangement.Start) {
        // The fetched peer avatar wins over the avatar stored on the line.
        if (!line.self) { Avatar(peerFace ?: line.face, 38); Spacer(Modifier.width(8.dp)) }
        Box(Modifier.widthIn(max = 240.dp)) {
            Pressable(menu, onClick) {
                // Unknown kinds fall to the plain text bubble. A voice bubble's width grows 4dp
                // per second from 60dp and stops at 200dp: 10 s gives 100dp, and 35 s or more
                // gives 200dp.
                when (line.kind) {
                    "image" -> AsyncImage(mediaModel(line.media), "[图片]", Modifier.size(150.dp).clip(shape).background(Jy.card), contentScale = ContentScale.Crop)
                    "sound" -> Row(Modifier.clip(shape).background(fill).padding(horizontal = 14.dp, vertical = 10.dp)
                        .width((60 + line.duration * 4).coerceAtMost(200).dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(if (playing) Icons.Filled.GraphicEq else Icons.Filled.PlayArrow, "[语音]", Modifier.size(18.dp),
                            tint = if (playing) Jy.accent else Jy.text)
                        Spacer(Modifier.width(6.dp))
                        // Shows the duration in whole seconds followed by a seconds mark.
                        Text("${line.duration}″", color = Jy.text, fontSize = Fs.subheadline)
                    }
                    "video" -> Box(Modifier.size(150.dp).clip(shape).background(Color.Black), contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.PlayCircle, "[视频]", Modifier.size(44.dp), tint = Color.White)
                    }
                    "location" -> Row(Modifier.clip(shape).background(Jy.card).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Place, null, Modifier.size(24.dp), tint = iosRed)
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(line.text.ifBlank { "位置" }, color = Jy.text, fontSize = Fs.subheadline, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text("查看地图", color = Jy.faint, fontSize = Fs.caption)
                        }
                    }
                    "card", "vcard" -> Column(Modifier.width(200.dp).clip(shape).background(Jy.card)) {
                        Box(contentAlignment = Alignment.Center) {
                            // The cover is drawn at 200 by 112dp with no corner radius, and the
                            // clip on the column rounds it.
                            RemoteImage(line.media, Modifier.fillMaxWidth().size(200.dp, 112.dp), 0.dp)
                            // The play icon on top of the cover marks only the vcard kind.
                            if (line.kind == "vcard") Icon(Icons.Filled.PlayCircle, null, Modifier.size(36.dp), tint = Color.White)
                        }
                        Text(line.text.ifBlank { if (line.kind == "vcard") "视频" else "动态" }, Modifier.padding(10.dp), color = Jy.text,
                            fontSize = Fs.footnote, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // The small caption repeats the kind label, even when the title above
                        // already fell back to it.
                        Text(if (line.kind == "vcard") "视频" else "动态", Modifier.padding(start = 10.dp, bottom = 8.dp), color = Jy.faint, fontSize = Fs.caption2)
                    }
                    else -> Text(line.text, Modifier.clip(shape).background(fill).padding(horizontal = 12.dp, vertical = 9.dp),
                        color = Jy.text, fontSize = Fs.callout)
                }
            }
        }
        // Your own bubble uses the signed-in user's avatar first and the line's avatar second.
        if (line.self) { Spacer(Modifier.width(8.dp)); Avatar(AppState.user?.avatar ?: line.face, 38) }
    }
}

/** 客服页：说明 + 联系在线客服（IM 账号 administrator） */
@Composable
fun CustomerServiceScreen(openChat: () -> Unit) {
    val nav = LocalNav.current
    Screen("客服") {
        Column(Modifier.fillMaxSize().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(Modifier.fillMaxWidth().glassCard(16.dp).padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.size(64.dp).clip(CircleShape).background(Jy.brand), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Headset, null, Modifier.size(34.dp), tint = Color.White)
                }
                Text("近屿客服", color = Jy.text, fontSize = Fs.headline, fontWeight = FontWeight.SemiBold)
                Text("账号、会员、中奖发货或使用中遇到的问题，都可以在这里留言，客服会尽快回复你。", color = Jy.text2, fontSize = Fs.footnote)
            }
            // A signed-out user is sent to the login route instead of the chat.
            PrimaryButton("联系在线客服") { if (AppState.loggedIn) openChat() else nav.navigate("login") }
            Text("意见与建议", Modifier.clickable { nav.navigate("feedback") }.padding(8.dp), color = Jy.primarySoft, fontSize = Fs.subheadline)
        }
    }
}

/** 发送结果并入消息列表；失败按 IM 错误码给出提示。 */
fun append(scope: CoroutineScope, messages: MutableState<List<ImLine>>, line: ImLine?, failText: String) {
    // A non-null line is added to the end, which changes the list size and so triggers the scroll
    // effect in ChatScreen. On null, failText passes through Im.failText before it is shown.
    if (line != null) messages.value += line else AppState.show(Im.failText(failText))
}

/** 处于禁言期（SafetyCenter 有生效的禁言）时不能发聊天消息 */
fun chatScreenMuted(): Boolean = SafetyCenter.muteText() != null

/** 播放 / 停止一条语音：先取本地文件（对方发来的先下载），全屏只用一个播放器。 */
fun playSound(player: Array<MediaPlayer?>, scope: CoroutineScope, playingId: MutableState<String>, m: ImLine) {
    // This is read before the reset below, because the reset empties playingId.
    val wasPlaying = playingId.value == m.id
    // The current player is always released first. Tapping the playing message stops it and
    // returns; tapping another stops the old clip and starts the new one.
    player[0]?.release()
    player[0] = null
    playingId.value = ""
    if (wasPlaying) return
    scope.launch {
        // A null file ends the coroutine after the toast, with no player created.
        val path = Im.soundFile(m.id) ?: return@launch AppState.show("语音加载失败")
        val mp = MediaPlayer()
        // An exception from setDataSource, prepare or start releases the new player and shows a
        // toast. Only on success does the player take the slot and the id get marked as playing.
        runCatching {
            mp.apply {
                setDataSource(path)
                // The identity check means a player that was already replaced does not clear the
                // newer player's slot or playing id when it finishes.
                setOnCompletionListener { if (player[0] === it) { it.release(); player[0] = null; playingId.value = "" } }
                prepare()
                start()
            }
        }.onSuccess { player[0] = it; playingId.value = m.id }.onFailure { mp.release(); AppState.show("无法播放语音") }
    }
}

/** 用地图应用打开位置（geo: 链接） */
fun openMap(context: Context, lng: Double, lat: Double, label: String) {
    // The URI puts latitude first although the parameters take lng first. lng 121.5, lat 31.2 and
    // label "A B" give geo:31.2,121.5?q=31.2,121.5(A%20B).
    val uri = Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(label)})")
    try {
        // The new-task flag lets the start work from a context that is not an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        AppState.show("没有可以打开位置的地图应用")
    }
}

/** 把相册选中的内容复制到缓存目录，返回文件路径（IM 发图要本地路径） */
fun copyToCache(context: Context, uri: Uri): String {
    // The extension comes from the MIME subtype and is kept only if every character is a letter or
    // digit. image/png gives png, while image/svg+xml or a null type gives jpg.
    val ext = context.contentResolver.getType(uri)?.substringAfter('/')?.takeIf { it.all(Char::isLetterOrDigit) } ?: "jpg"
    // The file name carries the current millisecond time inside the app cache directory.
    val f = File(context.cacheDir, "pick-${System.currentTimeMillis()}.$ext")
    (context.contentResolver.openInputStream(uri) ?: error("无法读取图片")).use { i -> f.outputStream().use { i.copyTo(it) } }
    return f.absolutePath
}
