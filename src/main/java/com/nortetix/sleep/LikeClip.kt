/*
 * Sends a like toggle on the IO dispatcher and patches the clip's like count and like flag in both
 * lists from the reply, without a toast.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 点赞：接口返回 likes / islike，写回该剪辑的状态
internal suspend fun likeClip(clip: SleepClip, rec: MutableState<List<SleepClip>>, drama: MutableState<List<SleepClip>>) {
    val info = withContext(Dispatchers.IO) {
        runCatching { Api.get("Video.addLike", mapOf("videoid" to clip.id)).optJSONObject(0) }.getOrNull()
    } ?: return
    // Blank or non-numeric fields in the reply keep the clip's current values.
    videoScreenPatch(rec, drama, clip.id) { c ->
        val islike = info.str("islike").ifBlank { c.islike }
        c.copy(
            likes = info.str("likes").toIntOrNull() ?: c.likes,
            islike = islike,
        )
    }
}
