/*
 * Creates a membership order, choosing the WeChat or Alipay endpoint from the flag.
 */
package com.nortetix.sleep

import org.json.JSONObject

/** 服务端创建一笔会员订单，返回订单对象 */
suspend fun createOrder(wechat: Boolean, product: String): Result<JSONObject> = runCatching {
    val path = if (wechat) "User.createWxVipOrder" else "User.createAliVipOrder"
    // The order is the reply's first element.
    Api.post(path, mapOf("product" to product)).optJSONObject(0)
}
