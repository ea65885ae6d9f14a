/*
 * Requests a verification code and turns the JSON reply into state. A returned code is filled in,
 * a plain send starts the countdown, code 1004 hands the number to onRegistered, and anything else
 * shows the server message. sendCodeFlow reads the countdown afterwards to decide whether to call
 * onSent.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class SendCodeFlow(
    private val mobile: String,
    private val onRegistered: (String) -> Unit,
    private val code: MutableState<String>,
    private val countdown: MutableIntState,
    private val sending: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val result = withContext(Dispatchers.IO) {
            GetCodeRequest(mobile)(this)
        }
        result.onSuccess { json ->
            val v = json.opt("verificationcode")?.toString().orEmpty()
            when {
                // 返回验证码：直接填入
                v.isNotBlank() && v != "0" -> {
                    code.value = v
                    AppState.show("验证码已自动填写")
                    countdown.intValue = 60
                }
                // 正常：验证码已发送到手机
                json.optInt("code") == 0 -> {
                    AppState.show("验证码已发送，请留意短信")
                    countdown.intValue = 60
                }
                json.optInt("code") == 1004 -> {
                    onRegistered(mobile)
                }
                else -> {
                    AppState.show(json.optString("msg").ifBlank { "获取验证码失败" })
                }
            }
        }
        result.onFailure { AppState.show(it.message ?: "发送失败") }
        sending.value = false
    }
}

/** 注册页「获取验证码」：跑 SendCodeFlow；开始倒计时的两种结果（验证码已返回 / 已发送）回调 onSent(验证码，仅发送时为空)。 */
internal suspend fun CoroutineScope.sendCodeFlow(mobile: String, onRegistered: (String) -> Unit, onSent: (String) -> Unit) {
    val code = mutableStateOf(""); val countdown = mutableIntStateOf(0)
    SendCodeFlow(mobile, onRegistered, code, countdown, mutableStateOf(true))(this)
    // Only the first two branches set the countdown to 60. Code 1004, other codes and failures
    // therefore skip onSent, and a plain send passes the empty initial code.
    if (countdown.intValue > 0) onSent(code.value)
}
