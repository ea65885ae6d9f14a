package com.nortetix.sleep

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 刷新 AppState，异常包装为 Result 返回。 */
internal suspend fun refreshAppState(): Result<Unit> = runCatching { AppState.refresh() }

/** 回到前台时的后台刷新。 */
object ResumeRefresh {
    /** 刷新当前用户（User.getBaseInfo），在 IO 线程上执行。 */
    suspend fun refreshOnResume() = withContext(Dispatchers.IO) { refreshAppState() }
    /** 检查新版本（Jy2.appVersion）。 */
    suspend fun refreshOnResumeWith(ctx: Context) = checkAppUpdate(ctx)
}
