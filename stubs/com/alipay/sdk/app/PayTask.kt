// Stand-in for Alipay's PayTask (com.alipay.sdk:alipaysdk-android). The real payV2 needs the
// Alipay app or Alipay's gateway on the network, which this host has neither of (see README).
// A billing stand-in: no payment can complete here, so every order answers unpaid.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
    /** resultStatus 9000 would mean paid; this answers 4000, as the real one does here. */
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "4000", "memo" to "系统繁忙，请稍后再试", "result" to "")
}
