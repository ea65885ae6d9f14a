/*
 * Lets a signed-in user request account cancellation and confirm it in a dialog. When the
 * logged-in user's id changes, CancelAccountDialog sets pendingDestroyState from the loaded
 * destroy time. When confirmDestroyState turns true, it hands confirmDelete to
 * enableConfirmDelete, and that state shows the alert. Confirming launches cancelAccount, which
 * signs the request, calls the API on the IO dispatcher and sets pendingDestroyState on success.
 */
package com.nortetix.sleep

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun cancelAccount(pendingDestroyState: MutableState<Boolean>) {
    // Unix time in whole seconds; the same string is signed and sent, so signature and request
    // carry one timestamp.
    val t = (System.currentTimeMillis() / 1000).toString()
    // The signature covers uid, token and time, but only time and sign are passed to Api.get.
    val sign = Signer.sign(mapOf("uid" to Session.uid, "token" to Session.token, "time" to t))
    // 注销账号接口成功后置挂起状态
    withContext(Dispatchers.IO) { runCatching { Api.get("Login.cancelAccount", mapOf("time" to t, "sign" to sign)) } }
        .onSuccess { pendingDestroyState.value = true; AppState.show("已申请注销，7 天后生效，期间可撤回") }
        .onFailure { AppState.show(it.message ?: "注销失败") }
}

/**
 * 「我的」页的注销部分：登录后按 getCancelCondition 的 destroy_time 置 pendingDestroyState（菜单显示「撤回注销」）；
 * 菜单「注销账号」置 confirmDestroyState 后，等菜单收起（350 ms）再弹确认框，确认 → cancelAccount。
 */
@Composable
fun CancelAccountDialog(confirmDestroyState: MutableState<Boolean>, pendingDestroyState: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    val confirmDelete = remember { mutableStateOf(false) }
    // Keyed on the user id, so this reruns on each login or account switch; a failed load leaves
    // pendingDestroyState as it was.
    LaunchedEffect(AppState.user?.id) {
        if (AppState.loggedIn) withContext(Dispatchers.IO) { loadCancelDestroyTime() }.onSuccess { pendingDestroyState.value = it.isNotBlank() }
    }
    // Resetting first keeps the alert hidden until enableConfirmDelete raises it, and hides it
    // whenever confirmDestroyState goes false.
    LaunchedEffect(confirmDestroyState.value) { confirmDelete.value = false; if (confirmDestroyState.value) enableConfirmDelete(confirmDelete) }
    // All three exits clear confirmDestroyState, which reruns the effect above and closes the
    // alert.
    if (confirmDelete.value) IosAlert(
        "注销账号", "注销后账号资料将被清除，7 天内可在菜单中撤回",
        listOf(
            AlertButton("取消") { confirmDestroyState.value = false },
            AlertButton("注销", destructive = true) { confirmDestroyState.value = false; scope.launch { cancelAccount(pendingDestroyState) } },
        ),
        onDismiss = { confirmDestroyState.value = false },
    )
}
