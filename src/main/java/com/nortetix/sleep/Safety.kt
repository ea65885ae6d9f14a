package com.nortetix.sleep

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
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
    com.nortetix.sleep.loadMyFeedbackList(list, loading)
}
