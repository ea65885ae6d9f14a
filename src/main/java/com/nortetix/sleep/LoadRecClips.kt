/*
 * Runs the clip fetch on the IO dispatcher, so callers never see a thrown exception.
 */
package com.nortetix.sleep

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 拉取列表（类型参数 0），失败返回空列表。 */
internal suspend fun loadRecClips(): List<SleepClip> = withContext(Dispatchers.IO) {
    runCatching { VideoApi.list(1, 0) }.getOrDefault(emptyList())
}
