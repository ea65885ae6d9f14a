/*
 * Toggles collect on the IO dispatcher, writes the returned iscollect into the clip in both lists,
 * then shows a toast.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 收藏：以回包 iscollect（'1' 已收藏）为准，弹出相应提示
internal suspend fun collectClip(clip: SleepClip, rec: MutableState<List<SleepClip>>, drama: MutableState<List<SleepClip>>) {
    // Any request failure or missing first object returns silently, with no patch and no toast.
    val info = withContext(Dispatchers.IO) {
        runCatching { Api.get("Video.addCollect", mapOf("videoid" to clip.id)).optJSONObject(0) }.getOrNull()
    } ?: return
    val on = info.str("iscollect")
    videoScreenPatch(rec, drama, clip.id) { c -> c.copy(iscollect = on.ifBlank { c.iscollect }) }
    AppState.show(if (on == "1") "已收藏" else "已取消收藏")
}
