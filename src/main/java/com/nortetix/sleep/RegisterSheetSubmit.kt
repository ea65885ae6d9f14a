/*
 * Registers a mobile account and then logs in: registerFlow wraps its plain arguments in state
 * holders, registerSheetSubmit runs the network steps on the IO dispatcher, and the busy flag it
 * clears is handed back through the loading callback.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun registerSheetSubmit(mobile: MutableState<String>, password: MutableState<String>, code: MutableState<String>,
    inviter: MutableState<String>, onDone: () -> Unit, loading: MutableState<Boolean>) {

    withContext(Dispatchers.IO) {
        runCatching {
            // 定位同步失败不影响注册
            runCatching { Place.sync() }
            val params = mutableMapOf("user_login" to mobile.value, "user_pass" to password.value, "user_pass2" to password.value,
                "code" to code.value, "source" to "android", "country_code" to "86")
            if (inviter.value.isNotBlank()) params["inviter"] = inviter.value
            // The password goes out as both user_pass and user_pass2; an exception here or in
            // login below lands in onFailure, so onDone runs only when neither throws.
            Api.post("Login.userReg", params)
            login(mobile.value, password.value)
        }
    }.onSuccess { onDone() }.onFailure { AppState.show(it.message ?: "注册失败") }
    loading.value = false
}

/** 注册页「注册并登录」：跑 registerSheetSubmit，加载状态交回页面。 */
internal suspend fun registerFlow(mobile: String, password: String, code: String, inviter: String, onDone: () -> Unit, loading: (Boolean) -> Unit) {
    val busy = mutableStateOf(true)
    registerSheetSubmit(mutableStateOf(mobile), mutableStateOf(password), mutableStateOf(code), mutableStateOf(inviter), onDone, busy)
    loading(busy.value)
}
