/*
 * Fetches the cancel condition, returning the first entry's destroy_time inside a Result.
 */
package com.nortetix.sleep

/** 账户取消的生效时间（destroy_time），缺失时为空串；失败返回 Result.failure。 */
internal suspend fun loadCancelDestroyTime(): Result<String> = runCatching {
    Api.get("Login.getCancelCondition").optJSONObject(0)?.str("destroy_time").orEmpty()
}
