/*
 * Follows or unfollows a clip's author off the main thread, then copies the returned status into
 * the clip lists and shows a toast.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun followClipUser(clip: SleepClip): Result<String> = runCatching { CommunityApi.follow(clip.uid) }

// 关注作者，成功后给所有列表里「同一作者」的剪辑统一更新 isfollow
internal suspend fun followClip(clip: SleepClip, rec: MutableState<List<SleepClip>>, drama: MutableState<List<SleepClip>>) {
    // The list writes run after withContext returns, so they happen back on the caller's context.
    withContext(Dispatchers.IO) { followClipUser(clip) }.onSuccess { s ->
        rec.value = rec.value.map { if (it.uid == clip.uid) it.copy(isfollow = s) else it }
        drama.value = drama.value.map { if (it.uid == clip.uid) it.copy(isfollow = s) else it }
        // Only status "1" means the author is now followed.
        AppState.show(if (s == "1") "已关注" else "已取消关注")
    }.onFailure { AppState.show(it.message ?: "操作失败") }
}
