/*
 * Two Compose screens for radio channels: a channel list with a sheet for creating a channel, and
 * a per-channel chat with text and voice messages. The list screen fetches page 1 on IO, parses
 * each entry into RadioChannel, drops hidden ids and stores the result in state; every resume and
 * every pull-to-refresh repeats that path. The chat screen reloads the awake count and the message
 * list right away and then every CHAT_POLL_MS while it is composed. Recording and playback keep
 * MediaRecorder and MediaPlayer objects in remembered one-element arrays. Those arrays are shared
 * by the press handlers and the dispose effect, so stopRecordAndSend only acts after a startRecord
 * that succeeded.
 */
package com.nortetix.sleep

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

/**
 * Pause between chat reloads in the polling loop, so a message from someone else shows up about
 * four seconds after it is posted, plus the request time.
 */
private const val CHAT_POLL_MS = 4_000L

// ════════════════════════════════════════════════════════════════════
//  Channel list
// ════════════════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChannelListScreen(
    onOpen: (channelId: String, creatorUid: String, title: String) -> Unit,
    onLogin: () -> Unit,
) {
    // The whole list is replaced by each refresh; it starts empty, so the first frame shows
    // ChannelListContent with no channels.
    val channelsState = remember { mutableStateOf<List<RadioChannel>>(emptyList()) }
    val channels by channelsState
    // loading follows refresh() itself, while refreshing follows only the pull gesture, so loads
    // started on resume never show the pull indicator.
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    var refreshing by remember { mutableStateOf(false) }
    var showCreate by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    suspend fun refresh() = refreshChannels(loadingState, channelsState)

    // Re-fetch every time the user lands back on this screen so a
    // freshly-created channel shows up without a pull-to-refresh.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets its own observer and onDispose removes the
    // old one from the lifecycle it was added to.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // ON_RESUME also fires on the first entry, so this observer does the initial load
                // as well; nothing else starts it.
                scope.launch { refresh() }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Screen(
        title = "噜噜频道",
        trailing = {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = "创建",
                modifier = Modifier
                    .size(26.dp)
                    .clickable {
                        // Creating a channel needs a login; a logged-out tap goes to the login
                        // flow and the sheet stays closed.
                        if (AppState.loggedIn) showCreate = true else onLogin()
                    },
                tint = Jy.primarySoft,
            )
        },
    ) {
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // refreshing is set before refresh() and cleared only after it returns, so the
                    // indicator stays up for the whole request.
                    refreshing = true
                    refresh()
                    refreshing = false
                }
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            ChannelListContent(
                onOpen = onOpen,
                channels = channels,
                loading = loading,
            )
        }
    }

    // The sheet is composed only while showCreate is true, so its name, intro and cover state are
    // dropped each time it closes.
    if (showCreate) {
        CreateChannelSheet(
            onClose = { showCreate = false },
            onCreated = {
                scope.launch { refresh() }
            },
        )
    }
}

// Only page 1 is requested. Any exception from the request or the parsing becomes an empty
// list, so a failed load clears the screen instead of keeping the old channels.
internal suspend fun refreshChannels(loading: MutableState<Boolean>, channels: MutableState<List<RadioChannel>>) {
    loading.value = true
    val list = withContext(Dispatchers.IO) {
        runCatching {
            val arr = Api.get("Radio.getChannelList", mapOf("p" to "1"))
            arr.jsonList().map { RadioChannel.from(it) }
        }.getOrDefault(emptyList())
    }
    // Session.hiddenChannels() is read again on every refresh, so any channel whose id is in
    // that collection is left out of each new list.
    channels.value = list.filterNot { it.id in Session.hiddenChannels() }
    loading.value = false
}

/**
 * Form for a new channel with a cover, a name and an intro. It validates the name, then
 * createChannelAndReport uploads the cover, creates the channel through Radio.createChannel and
 * reports the result, calling onClose and then onCreated after a success.
 */
@Composable
private fun CreateChannelSheet(
    onClose: () -> Unit,
    onCreated: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    val introState = remember { mutableStateOf("") }
    var intro by introState
    val coverState = remember { mutableStateOf<Uri?>(null) }
    var cover by coverState
    val creatingState = remember { mutableStateOf(false) }
    var creating by creatingState

    // The picker returns null when the user cancels; the check keeps the cover picked earlier in
    // that case.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) cover = uri }

    fun submit() {
        val trimmed = name.trim()
        // A name that is empty or only whitespace is rejected before any network call, and
        // creating stays false.
        if (trimmed.isEmpty()) {
            AppState.show("请输入频道名")
            return
        }
        // creating turns the button off through enabled = !creating; createChannelAndReport turns
        // it back on when the request is done, and on success the sheet closes.
        creating = true
        scope.launch { createChannelAndReport(context, trimmed, coverState, introState, creatingState, onCreated, onClose) }
    }

    SheetPage(title = "创建频道", onClose = onClose) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Cover picker — tap to pick from gallery, thumbnail
            // shows the chosen URI.
            Box(
                Modifier
                    .size(120.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Jy.cardSoft)
                    .clickable {
                        // ImageOnly limits the system picker to images; the result arrives in the
                        // launcher callback above.
                        picker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Once a cover is picked it fills the 120 dp box, cropped to the rounded square.
                if (cover != null) {
                    AsyncImage(
                        model = cover,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Icon(Icons.Filled.Image, contentDescription = null,
                            modifier = Modifier.size(26.dp), tint = Jy.faint)
                        Text("添加封面", color = Jy.faint, fontSize = Fs.caption)
                    }
                }
            }

            PlainField(
                value = name,
                onValueChange = { name = it },
                placeholder = "如：晨光休息室",
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(Jy.card)
                    .padding(12.dp),
            )
            PlainField(
                value = intro,
                onValueChange = { intro = it },
                placeholder = "一句话介绍这个频道",
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(Jy.card)
                    .padding(12.dp),
            )
            // submit is passed by reference, and the label shows the in-progress text while
            // creating is true.
            PrimaryButton(
                text = if (creating) "创建中" else "创建频道",
                enabled = !creating,
                onClick = ::submit,
            )
        }
    }
}

// Reloads the awake count and the message list.
internal suspend fun refreshChat(awake: MutableState<String>, channelId: String, messages: MutableState<List<RadioChatMessage>>) {
    withContext(Dispatchers.IO) {
        val n = runCatching {
            val arr = Api.get("Radio.getAwakeCount")
            val first = arr.optJSONObject(0)
            first?.str("awake")
        }.getOrNull()
        if (!n.isNullOrBlank()) awake.value = n

        val items = runCatching {
            val arr = Api.get(
                "Radio.getChatList",
                mapOf("channel_id" to channelId, "p" to "1"),
            )
            arr.jsonList().map { RadioChatMessage.from(it) }
        }.getOrNull()
        if (items != null) {
            // Drop messages from blocked senders.
            messages.value = items.filter { !Blocklist.isBlocked(it.uid) }
        }
    }
}

// ── Recording helpers ──────────────────────────────────────────────

internal fun startRecord(
    context: Context,
    micPerm: ManagedActivityResultLauncher<String, Boolean>,
    recorder: Array<MediaRecorder?>,
    recordFile: Array<File?>,
    recordStart: LongArray,
    recording: MutableState<Boolean>,
) {
    // When the permission is missing, the request is launched and the press that triggered it
    // records nothing.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (!granted) {
        micPerm.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // The setter order follows the MediaRecorder state machine: source, format, encoder, then
    // parameters and output file, then prepare and start. Any throw shows a toast and leaves
    // recording false.
    runCatching {
        // A timestamp in the name gives each clip its own cache file.
        val file = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
        // From API 31 the recorder takes a Context; older devices use the deprecated
        // no-argument constructor.
        val r = if (Build.VERSION.SDK_INT >= 31)
            MediaRecorder(context)
        else
            @Suppress("DEPRECATION") MediaRecorder()
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // 16 kHz mono AAC in an MPEG-4 container.
        r.setAudioSamplingRate(16_000)
        r.setAudioChannels(1)
        r.setOutputFile(file.absolutePath)
        runCatching { r.prepare(); r.start() }.onFailure { r.release() }.getOrThrow()
        // The holders are filled only after start() succeeds, so a failed setup leaves
        // recorder[0] null and stopRecordAndSend then does nothing.
        recorder[0] = r
        recordFile[0] = file
        recordStart[0] = System.currentTimeMillis()
        recording.value = true
    }.onFailure {
        AppState.show("无法开始录音")
    }
}

internal fun stopRecordAndSend(
    recorder: Array<MediaRecorder?>,
    recordFile: Array<File?>,
    recordStart: LongArray,
    scope: CoroutineScope,
    recording: MutableState<Boolean>,
    channelId: String,
    awake: MutableState<String>,
    messages: MutableState<List<RadioChatMessage>>,
) {
    // Idempotent: if the recorder isn't running, nothing to do.
    if (!recording.value) return
    // The flag is cleared first, so a second call returns at once even if the steps below
    // fail.
    recording.value = false
    val r = recorder[0] ?: return
    recorder[0] = null
    // stop() can throw when no usable audio was captured; the outcome is kept so that release
    // still runs.
    val stopped = runCatching { r.stop() }.isSuccess
    runCatching { r.release() }
    val f = recordFile[0] ?: return
    // A failed stop leaves no usable clip; skip sending it.
    if (!stopped) return
    // Length in whole seconds, rounded down, with a floor of 1: a 2.7 s hold gives 2700 / 1000
    // = 2, and a 0.4 s hold gives 0, raised to 1.
    val dur = max(1, ((System.currentTimeMillis() - recordStart[0]) / 1000).toInt())
    // sendVoice returns a Result. On success the chat reloads at once instead of waiting for
    // the next poll; on failure its message is shown.
    scope.launch {
        val res = withContext(Dispatchers.IO) {
            Chat.sendVoice(channelId, f, dur)
        }
        res.onSuccess {
            refreshChat(awake, channelId, messages)
        }
        res.exceptionOrNull()?.let {
            AppState.show(it.message ?: "语音发送失败")
        }
    }
}

// Works as a toggle. The current player is always released first; a tap on the message that is
// playing stops it, and a tap on another message switches to that clip.
internal fun channelChatScreenPlayVoice(player: Array<MediaPlayer?>, playingId: MutableState<String?>, msg: RadioChatMessage) {
    player[0]?.let { runCatching { it.release() } }
    player[0] = null
    if (playingId.value == msg.id) {
        playingId.value = null
        return
    }
    val mp = MediaPlayer()
    runCatching {
        mp.apply {
            // prepareAsync keeps network buffering off the main thread, and playback starts
            // only in the prepared callback.
            setDataSource(Api.abs(msg.voice))
            setOnPreparedListener { it.start() }
            setOnCompletionListener {
                // playingId is cleared only if it still names this message, so the end of one
                // clip never clears the marker of a clip started later.
                if (playingId.value == msg.id) playingId.value = null
            }
            prepareAsync()
        }
        player[0] = mp
        playingId.value = msg.id
    }.onFailure { mp.release() }
}

// 创建频道抽屉的状态读写：封面、去掉首尾空白的简介、创建中标记。
internal fun createChannelSheetCover(cover: MutableState<Uri?>): Uri? = cover.value
internal fun createChannelSheetIntro(intro: MutableState<String>): String = intro.value.trim()
internal fun setCreateChannelSheetCreating(creating: MutableState<Boolean>, v: Boolean) { creating.value = v }

// ════════════════════════════════════════════════════════════════════
//  Chat screen
// ════════════════════════════════════════════════════════════════════

@Composable
fun ChannelChatScreen(
    channelId: String,
    creatorUid: String,
    title: String,
    onLogin: () -> Unit,
    onDissolved: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // Holds the last list that loaded; a failed reload leaves it as it is.
    val messagesState = remember {
        mutableStateOf<List<RadioChatMessage>>(emptyList())
    }
    val messages by messagesState
    var input by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // The awake count is kept as the raw string from the server. It starts at "0" and only a
    // non-blank value replaces it, so a failed count request keeps the last number.
    val awakeState = remember { mutableStateOf("0") }
    val awake by awakeState
    // Toggles between text composer / hold-to-talk composer.
    var voiceMode by remember { mutableStateOf(false) }
    val recordingState = remember { mutableStateOf(false) }
    val recording by recordingState
    val playingIdState = remember { mutableStateOf<String?>(null) }
    val playingId by playingIdState
    // The one-element arrays are mutable holders that survive recomposition without being Compose
    // state, so filling or clearing them never causes a recomposition.
    val recorder = remember { arrayOfNulls<MediaRecorder>(1) }
    val recordFile = remember { arrayOfNulls<File>(1) }
    // Start time in epoch milliseconds, read by stopRecordAndSend to work out the clip length.
    val recordStart = remember { longArrayOf(0L) }
    val player = remember { arrayOfNulls<MediaPlayer>(1) }

    val listState = rememberLazyListState()

    // A blank creatorUid never matches, so a channel with no known creator shows no dissolve
    // action.
    val isOwner = creatorUid.isNotBlank() && creatorUid == Session.uid

    val context = LocalContext.current
    // Only a denial gives feedback. A grant does not start recording, so the user presses again
    // once the permission is granted.
    val micPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            AppState.show("请允许麦克风权限")
        }
    }

    suspend fun refresh() = refreshChat(awakeState, channelId, messagesState)

    // Polling, scoped to this composable so leaving the screen
    // cancels the coroutine automatically.
    LaunchedEffect(channelId) {
        refresh()
        // Leaving the screen cancels the effect; delay then throws, and isActive also ends the
        // loop.
        while (isActive) {
            delay(CHAT_POLL_MS)
            refresh()
        }
    }

    // Auto-scroll to the last message whenever the message count changes.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    // Releases a recorder left running, for example when the screen closes while the button is
    // held, and any player. stop() may throw if recording never started, so each call is wrapped.
    DisposableEffect(Unit) {
        onDispose {
            recorder[0]?.let {
                runCatching { it.stop() }
                runCatching { it.release() }
            }
            recorder[0] = null
            player[0]?.let { runCatching { it.release() } }
            player[0] = null
        }
    }

    // Only the channel creator gets the dissolve action in the
    // trailing slot of the screen header.
    val trailing: (@Composable () -> Unit)? = if (isOwner) ({
        Text(
            "解散",
            color = Color.Red,
            fontSize = Fs.caption,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable {
                // dissolveChannel hides the channel locally and calls onDissolved only on success.
                scope.launch { dissolveChannel(channelId, onDissolved) }
            },
        )
    }) else null

    Screen(title = title, trailing = trailing) {
        Column(aboveTabBar(Modifier.fillMaxSize())) {
            // Awake-count banner.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Jy.bgTop.copy(alpha = 0.6f))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    imageVector = moonStars,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Jy.accent,
                )
                // The awake string is shown exactly as received, ahead of the fixed suffix.
                Text(
                    awake + " 人睡不着，正在噜噜",
                    color = Jy.text2,
                    fontSize = Fs.caption,
                )
            }
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // An empty list shows one hint item and nothing else.
                if (messages.isEmpty()) {
                    item { EmptyChatHint() }
                }
                // Keys by message id keep each row's identity across polls, so rows are not
                // rebuilt when the list is replaced.
                items(messages, key = { it.id }) { msg ->
                    ChatMessageRow(
                        msg = msg,
                        playingId = playingId,
                        onPlayVoice = PlayVoiceAction(msg, player, playingIdState),
                    )
                }
            }

            // Composer — swaps between text input and press-and-hold
            // voice button based on `voiceMode`.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Jy.bgTop)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Mic / keyboard toggle (left side).
                Icon(
                    imageVector = if (voiceMode) Icons.Filled.Keyboard else Icons.Filled.Mic,
                    contentDescription = null,
                    modifier = Modifier
                        .size(24.dp)
                        .clickable { voiceMode = !voiceMode },
                    tint = Jy.primarySoft,
                )

                // Voice mode swaps the text field for the hold-to-talk button. The typed input
                // stays in state across the switch.
                if (voiceMode) {
                    // Press-and-hold voice button.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .clip(CircleShape)
                            .background(
                                if (recording)
                                    Jy.primary.copy(alpha = 0.85f)
                                else
                                    Jy.card
                            )
                            .pointerInput(Unit) {
                                // Hold-to-record: start on press,
                                // stop+send on release.
                                detectTapGestures(
                                    onPress = {
                                        if (!AppState.loggedIn) {
                                            onLogin()
                                        } else {
                                            // startRecord runs on press, tryAwaitRelease suspends
                                            // until the finger lifts or the gesture is cancelled,
                                            // and stopRecordAndSend then runs in either case. If
                                            // the start failed, recording is false and the stop
                                            // returns at once.
                                            startRecord(context, micPerm, recorder, recordFile, recordStart, recordingState)
                                            tryAwaitRelease()
                                            stopRecordAndSend(recorder, recordFile, recordStart, scope, recordingState,
                                                channelId, awakeState, messagesState)
                                        }
                                    },
                                )
                            }
                            .padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Filled.Mic,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = if (recording) Color.White else Jy.text,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            if (recording) "松开 发送" else "按住 说话",
                            color = if (recording) Color.White else Jy.text,
                            fontSize = Fs.subheadline,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                } else {
                    PlainField(
                        value = input,
                        onValueChange = { input = it },
                        placeholder = "说句晚安的话…",
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(20.dp))
                            .background(Jy.card)
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                    )
                    // Whitespace-only input and an unfinished send both turn the button off and
                    // dim it.
                    val canSend = input.isNotBlank() && !sending
                    Box(
                        Modifier
                            .size(40.dp)
                            .alpha(if (canSend) 1f else 0.5f)
                            .clip(CircleShape)
                            .background(Jy.brand)
                            .clickable(enabled = canSend) {
                                // Login is checked when the tap happens, so a logged-out user is
                                // sent to login and nothing is sent.
                                if (!AppState.loggedIn) {
                                    onLogin(); return@clickable
                                }
                                // The trimmed text is sent, and input is cleared only on success,
                                // so text that failed to send stays in the field for a retry.
                                val t = input.trim()
                                sending = true
                                scope.launch {
                                    val res = withContext(Dispatchers.IO) {
                                        Chat.sendText(channelId, t)
                                    }
                                    // sending is reset before the result is checked, so the button
                                    // works again after both success and failure.
                                    sending = false
                                    res.onSuccess {
                                        input = ""
                                        refresh()
                                    }
                                    res.onFailure {
                                        AppState.show(it.message ?: "发送失败")
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.Send,
                            contentDescription = "发送",
                            modifier = Modifier.size(18.dp),
                            tint = Color.White,
                        )
                    }
                }
            }
        }
    }
}
