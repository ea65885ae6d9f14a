package com.nortetix.sleep

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 拉取列表（类型参数 1），失败返回空列表。 */
internal suspend fun loadDramaClips(): List<SleepClip> = withContext(Dispatchers.IO) {
    // Same as loadRecClips with type argument 1; any exception yields emptyList().
    runCatching { VideoApi.list(1, 1) }.getOrDefault(emptyList())
}
