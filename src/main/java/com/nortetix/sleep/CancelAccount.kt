package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Errors from Api.get are caught and shown, and the pending flag changes only on success.
 */
suspend fun cancelAccount(pendingDestroyState: MutableState<Boolean>) {
    // Time in seconds, e.g. 1234567 ms gives "1234". The same string is signed and sent.
    val t = (System.currentTimeMillis() / 1000).toString()
    val sign = Signer.sign(mapOf("uid" to Session.uid, "token" to Session.token, "time" to t))
    // 注销账号接口成功后置挂起状态
    withContext(Dispatchers.IO) { runCatching { Api.get("Login.cancelAccount", mapOf("time" to t, "sign" to sign)) } }
        .onSuccess { pendingDestroyState.value = true; AppState.show("已申请注销，7 天后生效，期间可撤回") }
        .onFailure { AppState.show(it.message ?: "注销失败") }
}
