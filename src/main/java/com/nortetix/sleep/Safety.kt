/*
 * Builds the account-safety screens: a penalty notice dialog, the list of active penalties with
 * their appeal state, a ban-appeal sheet looked up by phone number, and the user's feedback
 * history. Every record is a JSONObject read through str, and the display branches on string codes
 * such as appeal_status and status. The three flows that send text all use AppealEditor, which
 * owns the input and the busy flag and closes only when the caller's suspend submit returns true.
 * Network calls run on Dispatchers.IO inside runCatching, so a failure becomes a toast through
 * AppState.show instead of an exception.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun AppealEditorCancelButton(onClose: () -> Unit) = BarButton("取消", color = Jy.text2, onClick = { onClose() })

internal suspend fun appealEditorSubmit(
    submit: suspend (String) -> Boolean,
    onClose: () -> Unit,
    content: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Content is trimmed here, so callers pass the raw editor text.
    val ok = submit(content.value.trim())
    // Busy clears either way, but the editor closes only on success, so failed text stays for a
    // retry.
    busy.value = false
    if (ok) onClose()
}

internal suspend fun CoroutineScope.banAppealSubmit(content: String, phone: MutableState<String>): Result<JSONArray> =
    runCatching { Api.get("Safety.banAppeal", mapOf("account" to phone.value.trim(), "content" to content)) }

internal suspend fun CoroutineScope.banAppealCheck(phone: MutableState<String>): Result<JSONObject?> =
    runCatching { Api.get("Safety.banInfo", mapOf("account" to phone.value.trim())).optJSONObject(0) }

internal suspend fun CoroutineScope.feedbackReply(feedback: JSONObject, content: String): Result<JSONArray> =
    runCatching { Api.get("Safety.feedbackReply", mapOf("feedbackid" to str(feedback, "id"), "content" to content)) }

internal suspend fun reloadFeedbackList(list: MutableState<List<JSONObject>>, loading: MutableState<Boolean>) {
    loadMyFeedbackList(list, loading)
}

/**
 * Builds the notice body from type_name, until and reason. Only the literal "永久" in until selects
 * the permanent wording, and any other value is shown as the lift time. The reason line is added
 * only when reason is non-blank. For example, until "永久" with a blank reason gives "你已被X，期限：永久"
 * with no second line.
 */
internal fun punishText(p: JSONObject) = "你已被${str(p, "type_name")}，" +
    (if (str(p, "until") == "永久") "期限：永久" else "到 ${str(p, "until")} 解除") +
    (if (str(p, "reason").isNotBlank()) "\n原因：${str(p, "reason")}" else "")

/** 处罚通知弹窗：提示 + 知道了 / 去申诉 */
@Composable
fun PunishNoticeDialog(item: JSONObject, onAppeal: () -> Unit) = IosAlert(
    "账号处置通知", punishText(item) + "\n如有异议可以发起申诉",
    listOf(
        AlertButton("知道了") { SafetyCenter.markSeen(item) },
        AlertButton("去申诉", bold = true) { SafetyCenter.markSeen(item); onAppeal() },
    ),
    onDismiss = { SafetyCenter.markSeen(item) },
)

/**
 * Maps appeal_status to a label and tint: "0" is pending, "1" is passed and "2" is rejected. Any
 * other value, including a missing one, gives an empty label, which the caller uses to hide the
 * badge.
 */
internal fun appealState(p: JSONObject) = when (str(p, "appeal_status")) {
    "0" -> "申诉处理中" to Color(0xFFFF9F0A)
    "1" -> "申诉已通过" to Color(0xFF30D158)
    "2" -> "申诉未通过" to iosRed
    else -> "" to Color.Transparent
}

/** 账号申诉列表 */
@Composable
fun AccountAppealScreen() {
    // The post-submit refresh is launched in this scope, so submit can return its result to the
    // editor without waiting for the reload.
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    // Holds the penalty whose appeal editor is open; null means no editor is shown.
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    // Runs once when the screen enters composition, and loading is cleared only after
    // SafetyCenter.refresh returns.
    LaunchedEffect(Unit) { SafetyCenter.refresh(); loading.value = false }
    Screen("账号申诉") {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 16.dp + LocalTabInset.current),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The spinner and the empty state exclude each other, but the items call below runs
            // regardless, so any rows already in SafetyCenter.active render under the spinner.
            if (loading.value) item { CenterLoading() }
            else if (SafetyCenter.active.isEmpty()) item { Empty("暂无需要处理的申诉") }
            // Each row is keyed by id, so ids must be unique within active because LazyColumn
            // rejects duplicate keys.
            items(SafetyCenter.active, key = { str(it, "id") }) { p ->
                val (stLabel, stColor) = appealState(p)
                Column(
                    Modifier.fillMaxWidth().glassCard(16.dp).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row {
                        Column(Modifier.weight(1f)) {
                            Text(str(p, "type_name"),
                                color = Jy.text, fontSize = Fs.callout, fontWeight = FontWeight.Bold)
                            Text(
                                if (str(p, "until") == "永久") "期限：永久"
                                else "到 ${str(p, "until")} 解除",
                                color = Jy.text2, fontSize = Fs.caption,
                            )
                        }
                        // The badge appears only for the three known codes, since appealState
                        // returns an empty label for anything else.
                        if (stLabel.isNotBlank())
                            Text(stLabel, fontSize = Fs.caption, color = stColor,
                                modifier = Modifier.clip(CircleShape)
                                    .background(stColor.copy(alpha = 0.12f))
                                    .padding(horizontal = 8.dp, vertical = 3.dp))
                    }
                    // A blank reason is shown as a dash.
                    Text("原因：${str(p, "reason").ifBlank { "—" }}",
                        color = Jy.text2, fontSize = Fs.footnote, lineHeight = 18.sp)
                    // The rejection reason appears only for a rejected appeal that actually
                    // carries one.
                    if (str(p, "appeal_status") == "2" && str(p, "appeal_reject").isNotBlank())
                        Text("驳回原因：${str(p, "appeal_reject")}",
                            color = Color(0xFFEF4444), fontSize = Fs.footnote)
                    // Picks the action row. A blank penalty_id or a pending "0" shows nothing, and
                    // "1" shows a note. Every other status, including no appeal yet and "2", shows
                    // a button that opens the editor. For "2" the button is an outlined "继续申诉",
                    // and otherwise it is a filled "申诉".
                    when {
                        str(p, "penalty_id").isBlank() -> Unit
                        str(p, "appeal_status") == "0" -> Unit
                        str(p, "appeal_status") == "1" -> Text("可继续使用",
                            color = Color(0xFF10B981), fontSize = Fs.footnote, fontWeight = FontWeight.Bold)
                        else -> Box(
                            Modifier.fillMaxWidth().clip(CircleShape)
                                .then(if (str(p, "appeal_status") == "2")
                                    Modifier.background(Color.Transparent).border(1.dp, Jy.primary, CircleShape)
                                else Modifier.background(Jy.primary))
                                .clickable { editing.value = p }.padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                if (str(p, "appeal_status") == "2") "继续申诉" else "申诉",
                                color = if (str(p, "appeal_status") == "2") Jy.primary else Color.White,
                                fontSize = Fs.footnote, fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
            item {
                Text("已关闭和已恢复记录可在消息历史中查看",
                    color = Jy.text3, fontSize = Fs.caption,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    style = androidx.compose.ui.text.TextStyle(textAlign = TextAlign.Center))
            }
        }
    }
    // The editor overlays the list while editing holds a penalty. Both closing and a successful
    // submit clear it through onClose. Submit returns r.isSuccess, so a failure keeps the editor
    // open and shows the exception message or "提交失败".
    editing.value?.let { p ->
        AppealEditor("申诉：${str(p, "type_name")}",
            onClose = { editing.value = null },
            submit = { text ->
                val r = withContext(Dispatchers.IO) { accountAppealSend(p, text) }
                r.onSuccess {
                    // The refresh is launched separately after success, so the new appeal_status
                    // shows up once SafetyCenter reloads.
                    AppState.show("申诉已提交，我们会尽快处理")
                    scope.launch { SafetyCenter.refresh() }
                }
                r.onFailure { AppState.show(it.message ?: "提交失败") }
                r.isSuccess
            })
    }
}

/** 列表加载中：居中转圈 */
@Composable
internal fun CenterLoading() = Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) { IosSpinner() }

/** 列表为空：居中灰字 */
@Composable
internal fun Empty(text: String) = Text(text, Modifier.fillMaxWidth().padding(vertical = 40.dp),
    color = Jy.text2, fontSize = Fs.subheadline, textAlign = TextAlign.Center)

@Composable
internal fun CloseNavButton(onClose: () -> Unit) = CloseButton(onClose)

/** 申诉编辑页：NavBar + 输入 + 提交 */
@Composable
private fun AppealEditor(
    title: String,
    header: (@Composable () -> Unit)? = null,
    placeholder: String = "写下你的申诉理由，越具体越容易通过",
    button: String = "提交申诉",
    onClose: () -> Unit,
    submit: suspend (String) -> Boolean,
) {
    // Draft text lives in this instance's remembered state. Callers remove the editor from
    // composition on close, so reopening it starts empty.
    val content = remember { mutableStateOf("") }
    // Disables the button and swaps its label while submit runs. It is reset only when submit
    // returns false, because success closes the sheet.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    PageSheet(onClose) {
        Column(Modifier.fillMaxSize()) {
            NavBar(title, trailing = { CloseNavButton(onClose) })
            BarHairline()
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // An optional slot above the text field; BanAppealSheet uses it for the phone
                // lookup.
                header?.invoke()
                val text = content.value
                // take(500) truncates pasted text to 500 characters rather than rejecting it.
                PlainField(text, { content.value = it.take(500) }, placeholder,
                    Modifier.fillMaxWidth().heightIn(min = 160.dp).clip(RoundedCornerShape(14.dp))
                        .background(Jy.card).padding(12.dp), false)
                // Enabled only for non-blank text with no submission in flight, so repeated taps
                // cannot send the same text twice.
                PrimaryButton(
                    if (busy.value) "提交中…" else button,
                    enabled = text.isNotBlank() && !busy.value, onClick = {
                        busy.value = true
                        scope.launch { if (submit(content.value)) onClose() else busy.value = false }
                    },
                )
            }
        }
    }
}

/** 封号申诉页 */
@Composable
fun BanAppealSheet(account: String, onClose: () -> Unit) {
    // Seeded from account once. remember has no key, so a later account argument does not reset
    // it.
    val phone = remember { mutableStateOf(account) }
    // Lookup result. null means not yet queried or failed, which hides the card. An empty
    // JSONObject means the query succeeded without data, and the card then shows its default
    // texts.
    val info = remember { mutableStateOf<JSONObject?>(null) }
    val checking = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Ignores a blank number, sets checking, runs banAppealCheck off the main thread and clears
    // checking on either outcome.
    fun check() {
        if (phone.value.isBlank()) return
        checking.value = true
        scope.launch {
            val r = withContext(Dispatchers.IO) {
                banAppealCheck(phone)
            }
            // A null result becomes an empty object, so the card still shows with "永久" and
            // "违反社区公约" as defaults.
            r.onSuccess { info.value = it ?: JSONObject() }
            r.onFailure { info.value = null; AppState.show(it.message ?: "查询失败") }
            checking.value = false
        }
    }
    // Queries once on open, and only when an account was passed in.
    LaunchedEffect(Unit) {
        if (account.isNotBlank()) check()
    }
    AppealEditor("封号申诉",
        header = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Keeps digits only, so pasted spaces or dashes are dropped.
                    PlainField(phone.value, { phone.value = it.filter(Char::isDigit) },
                        "被封禁的手机号", Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                            .background(Jy.card).padding(12.dp),
                        keyboardType = KeyboardType.Number)
                    // While a query runs, the button is disabled and relabelled, so a tap cannot
                    // start a second check.
                    Text(if (checking.value) "查询中" else "查询", color = Color.White,
                        fontSize = Fs.caption, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(CircleShape).background(Jy.primary)
                            .clickable(enabled = !checking.value) { check() }
                            .padding(horizontal = 14.dp, vertical = 8.dp))
                }
                val i = info.value
                if (i != null) Column(Modifier.fillMaxWidth().glassCard(14.dp).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    val until = str(i, "until")
                    // A blank until is read as permanent. This differs from punishText, which
                    // looks for the literal "永久".
                    Text("封禁期限：${until.ifBlank { "永久" }}",
                        color = Jy.text, fontSize = Fs.subheadline, fontWeight = FontWeight.Bold)
                    Text("原因：${str(i, "reason").ifBlank { "违反社区公约" }}",
                        color = Jy.text2, fontSize = Fs.caption)
                }
            }
        },
        onClose = onClose,
        submit = { text ->
            if (phone.value.isBlank()) { AppState.show("请填写手机号"); false }
            else {
                // Reached only with a non-blank phone; a blank one returns false before any call,
                // keeping the editor open. On success only a toast is shown, and AppealEditor then
                // closes the sheet.
                val r = withContext(Dispatchers.IO) { banAppealSubmit(text, phone) }
                r.onSuccess { AppState.show("申诉已提交，我们会尽快处理") }
                r.onFailure { AppState.show(it.message ?: "提交失败") }
                r.isSuccess
            }
        },
    )
}

/** 反馈记录：失败时保留原列表且不提示，loading 总会清除。 */
internal suspend fun loadMyFeedbackList(list: MutableState<List<JSONObject>>, loading: MutableState<Boolean>) {
    val r = withContext(Dispatchers.IO) {
        runCatching { Api.get("Safety.myFeedback").jsonList() }
    }
    r.onSuccess { list.value = it }
    loading.value = false
}

/** 我的反馈记录 */
@Composable
fun MyFeedbackList() {
    // Feedback records from Safety.myFeedback, replaced wholesale on each successful load.
    val list = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // The replied record being followed up; null hides the editor.
    val appendTo = remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()
    // Runs again after a follow-up is sent.
    LaunchedEffect(Unit) { reloadFeedbackList(list, loading) }
    LazyColumn(Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (loading.value) item { CenterLoading() }
        else if (list.value.isEmpty()) item { Empty("还没有反馈") }
        // Keyed by id, so ids must be unique across the list.
        items(list.value, key = { str(it, "id") }) { p ->
            val statusText = if (str(p, "status") == "1") "已回复" else "待处理"
            Column(Modifier.fillMaxWidth().glassCard(16.dp).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row {
                    Text(str(p, "type_name").ifBlank { "反馈" }, color = Jy.text,
                        fontSize = Fs.callout, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text(statusText, fontSize = Fs.caption,
                        color = if (str(p, "status") == "1") Jy.primary else Jy.text2,
                        modifier = Modifier.clip(CircleShape)
                            .background((if (str(p, "status") == "1") Jy.primary else Jy.text2)
                                .copy(alpha = 0.12f)).padding(horizontal = 8.dp, vertical = 3.dp))
                }
                Text(str(p, "content"), color = Jy.text2,
                    fontSize = Fs.footnote, lineHeight = 18.sp)
                // Status "1" means replied, and only then are the reply and the follow-up button
                // shown. Any other value counts as pending.
                if (str(p, "status") == "1") {
                    Text("回复：${str(p, "reply")}", color = Jy.text,
                        fontSize = Fs.footnote,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .background(Jy.primary.copy(alpha = 0.1f)).padding(10.dp))
                    // 继续追问
                    Box(
                        Modifier.fillMaxWidth().clip(CircleShape).border(1.dp, Jy.primary, CircleShape)
                            .clickable { appendTo.value = p }.padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text("继续追问", color = Jy.primary,
                        fontSize = Fs.footnote, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
    // Opens the follow-up editor for the chosen record. On success the list reloads in the
    // screen's scope so the record's new state shows, and a failure keeps the editor open.
    appendTo.value?.let { p ->
        AppealEditor("继续追问", placeholder = "补充问题或回复客服", button = "发送",
            onClose = { appendTo.value = null },
            submit = { text ->
                val r = withContext(Dispatchers.IO) { feedbackReply(p, text) }
                r.onSuccess { AppState.show("已发送"); scope.launch { reloadFeedbackList(list, loading) } }
                r.onFailure { AppState.show(it.message ?: "发送失败") }
                r.isSuccess
            })
    }
}
