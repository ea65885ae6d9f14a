/*
 * Keeps a Compose-observable pending grab request. open stores the product id only after login;
 * otherwise it shows a prompt and leaves request unchanged.
 */
package com.nortetix.sleep

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 抢单全局入口：未登录则提示，已登录则记下请求 */
object GrabEntry {
    var request by mutableStateOf<String?>(null)   // 待处理的请求（productId）

    fun open(productId: String = "") {
        if (!Session.isLoggedIn()) { AppState.show("请先登录"); return }
        request = productId
    }
}
