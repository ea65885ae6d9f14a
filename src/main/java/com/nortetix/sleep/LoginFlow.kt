/*
 * Runs a password login on the IO dispatcher and reports the outcome through shared state. Success
 * calls onDone, and a failure shows its message and may raise the ban-appeal flag. Loading is
 * cleared after either outcome. passwordLoginFlow offers the same flow through callbacks: it
 * builds throwaway states and reads them back once the flow returns.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class LoginFlow(
    private val account: MutableState<String>,
    private val password: MutableState<String>,
    private val onDone: () -> Unit,
    private val banAppeal: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val result = withContext(Dispatchers.IO) {
            LoginCall(account, password)(this)
        }
        if (result.isSuccess) onDone()
        result.exceptionOrNull()?.let { e ->
            val msg = e.message ?: "登录失败"
            AppState.show(msg)
            // A failure message containing any of these keywords counts as a ban notice.
            if (msg.contains("封") || msg.contains("禁用") || msg.contains("禁止")) {
                banAppeal.value = true
            }
        }
        loading.value = false
    }
}

/** 登录页「登录」：跑 LoginFlow，封禁提示与加载状态交回页面。 */
internal suspend fun CoroutineScope.passwordLoginFlow(account: String, password: String, onDone: () -> Unit, onBan: () -> Unit, loading: (Boolean) -> Unit) {
    // busy starts true, so loading receives the false that LoginFlow writes at its end.
    val ban = mutableStateOf(false); val busy = mutableStateOf(true)
    LoginFlow(mutableStateOf(account), mutableStateOf(password), onDone, ban, busy)(this)
    if (ban.value) onBan()
    loading(busy.value)
}
