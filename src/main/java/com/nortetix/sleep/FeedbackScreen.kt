/*
 * Builds the feedback drawer as two tabs that share one remembered tab index. Tab 0 is a form for
 * picking a feedback type and typing up to 500 characters, and tab 1 shows MyFeedbackList.
 * Submitting launches a coroutine in the screen's scope and runs submitFeedback on Dispatchers.IO.
 * Back on the caller's dispatcher it clears busy and shows a message through AppState; on success
 * it also empties the text and switches to tab 1. The busy flag keeps the submit button disabled
 * while a request is pending.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * The first entry is the default selection. Chips are matched to the stored type by string
 * equality, so type.value always holds one of these exact strings.
 */
private val feedbackTypes = listOf("功能建议", "问题反馈", "内容投诉", "其他")

/** 意见反馈抽屉：提交新反馈（Safety.addFeedback）| 我的反馈（MyFeedbackList，可继续追问）。 */
@Composable
fun FeedbackScreen() {
    // 0 shows the submit form and 1 shows MyFeedbackList, matching the order of the two tab labels
    // below.
    val tab = remember { mutableIntStateOf(0) }
    val type = remember { mutableStateOf(feedbackTypes[0]) }
    val content = remember { mutableStateOf("") }
    // True from the tap until the request returns, so a second tap cannot send a duplicate
    // submission.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        NavBar("意见反馈")
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(CircleShape).background(Jy.card).padding(3.dp)) {
            listOf("提交反馈", "我的反馈").forEachIndexed { i, t ->
                Box(Modifier.weight(1f).clip(CircleShape).background(if (tab.intValue == i) Jy.cardSoft else Jy.card)
                    .clickable { tab.intValue = i }.padding(vertical = 7.dp), contentAlignment = Alignment.Center) {
                    Text(t, color = if (tab.intValue == i) Jy.text else Jy.faint, fontSize = Fs.footnote, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // The form's type and text are remembered in FeedbackScreen, not in the form, so a draft
        // survives switching to tab 1 and back.
        if (tab.intValue == 1) MyFeedbackList()
        else Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                feedbackTypes.forEach { t ->
                    Text(t, Modifier.clip(CircleShape).background(if (type.value == t) Jy.primary else Jy.card)
                        .clickable { type.value = t }.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = if (type.value == t) Jy.text else Jy.text2, fontSize = Fs.footnote)
                }
            }
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Jy.card).padding(14.dp)) {
                // take(500) cuts longer input or a long paste down to 500 characters instead of
                // rejecting it, so the counter below tops out at 500/500.
                PlainField(content.value, { content.value = it.take(500) }, "请描述你遇到的问题或建议…",
                    Modifier.fillMaxWidth().height(140.dp), singleLine = false)
                Text("${content.value.length}/500", Modifier.align(Alignment.End), color = Jy.faint, fontSize = Fs.caption)
            }
            // Enabled only when the text has a non-whitespace character and no request is pending.
            // The text is trimmed before it is sent.
            PrimaryButton("提交", enabled = content.value.isNotBlank() && !busy.value) {
                busy.value = true
                scope.launch {
                    // submitFeedback wraps the request in runCatching, so a thrown error comes
                    // back as a failed Result. Because of that, the busy reset on the next line
                    // always runs.
                    val r = withContext(Dispatchers.IO) { submitFeedback(type.value, content.value.trim()) }
                    busy.value = false
                    // On success the draft is cleared and the view switches to tab 1,
                    // MyFeedbackList.
                    r.onSuccess { AppState.show("反馈已提交，我们会尽快处理"); content.value = ""; tab.intValue = 1 }
                    // A failure with no message falls back to the generic "提交失败" text.
                    r.onFailure { AppState.show(it.message ?: "提交失败") }
                }
            }
        }
    }
}

/** 新建一条反馈（Safety.addFeedback） */
internal fun submitFeedback(type: String, content: String): Result<JSONArray> =
    runCatching { Api.get("Safety.addFeedback", mapOf("type_name" to type, "content" to content)) }
