/*
 * Drives the one-key phone login. OneKeyLogin.start yields Cancelled, Unavailable or a Token, and
 * only a Token leads to a login call on the IO dispatcher. Every branch clears oneKeyLoading. A
 * failed token login shows its message and sets the ban flag when that message holds a ban
 * keyword. oneKeyLoginFlow awaits the flow and hands its state back through callbacks, whereas
 * startOneKeyLogin launches it and returns at once.
 */
package com.nortetix.sleep

import android.app.Activity

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class OneKeyLoginFlow(
    private val act: Activity,
    private val onDone: () -> Unit,
    private val banAppeal: MutableState<Boolean>,
    private val oneKeyLoading: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        when (val outcome = OneKeyLogin.start(act)) {
            // Cancelling shows no message and only resets the loading flag.
            OneKeyLogin.Outcome.Cancelled -> oneKeyLoading.value = false
            is OneKeyLogin.Outcome.Unavailable -> {
                AppState.show(outcome.message)
                oneKeyLoading.value = false
            }
            is OneKeyLogin.Outcome.Token -> {
                val result = withContext(Dispatchers.IO) {
                    OneKeyTokenLogin(outcome)(this)
                }
                // OneKeyLogin.close runs after the token call whatever its result, and before
                // onDone or any error message.
                OneKeyLogin.close()
                if (result.isSuccess) onDone()
                result.exceptionOrNull()?.let { e ->
                    val msg = e.message ?: "登录失败"
                    AppState.show(msg)
                    if (msg.contains("封") || msg.contains("禁用") || msg.contains("禁止")) {
                        banAppeal.value = true
                    }
                }
                oneKeyLoading.value = false
            }
        }
    }
}

/** 登录页「本机号码一键登录」：跑 OneKeyLoginFlow，封禁提示与加载状态交回页面。 */
internal suspend fun CoroutineScope.oneKeyLoginFlow(act: Activity, onDone: () -> Unit, onBan: () -> Unit, loading: (Boolean) -> Unit) {
    val ban = mutableStateOf(false); val busy = mutableStateOf(true)
    OneKeyLoginFlow(act, onDone, ban, busy)(this)
    if (ban.value) onBan()
    loading(busy.value)
}

internal fun startOneKeyLogin(act: Activity, scope: CoroutineScope, banAppeal: MutableState<Boolean>, onDone: () -> Unit, oneKeyLoading: MutableState<Boolean>) {
    // The caller gets no result here, and the state changes land later, when the launched
    // coroutine finishes.
    scope.launch { OneKeyLoginFlow(act, onDone, banAppeal, oneKeyLoading)(this) }
}
