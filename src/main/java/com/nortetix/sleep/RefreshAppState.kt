package com.nortetix.sleep

/** 刷新 AppState，异常包装为 Result 返回。 */
internal suspend fun refreshAppState(): Result<Unit> = runCatching { AppState.refresh() }
