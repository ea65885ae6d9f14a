package com.nortetix.sleep

import androidx.activity.ComponentActivity
import org.json.JSONObject

/** 调起支付宝支付，返回支付结果状态 */
suspend fun payStatus(activity: ComponentActivity, order: JSONObject) =
    AlipayPay.pay(activity, order.str("order_string"))
