/*
 * Runs the revoke request on the IO dispatcher, then reports the result and updates the pending
 * flag.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProfileScreenCancelCancel(pendingDestroy: MutableState<Boolean>) {
    val r = withContext(Dispatchers.IO) { ProfileScreenCancelRequest() }
    // The flag is cleared only on success, so a failure leaves it set.
    r.onSuccess { pendingDestroy.value = false; AppState.show("已撤回注销") }
    r.onFailure { AppState.show(it.message ?: "操作失败") }
}

/** 菜单「撤回注销」 */
internal suspend fun revokeDestroy(pendingDestroy: MutableState<Boolean>) = ProfileScreenCancelCancel(pendingDestroy)
