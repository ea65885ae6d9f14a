/*
 * Starts an Alipay payment for an order string and returns its resultStatus, or an empty string
 * when absent.
 */
package com.nortetix.sleep

import android.app.Activity
import com.alipay.sdk.app.PayTask

object AlipayPay {
    fun pay(activity: Activity, orderString: String): String {
        val result = PayTask(activity).payV2(orderString, true)
        return result["resultStatus"].orEmpty()
    }
}
