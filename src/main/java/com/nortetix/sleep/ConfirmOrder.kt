/*
 * Posts the order number to the confirm path, then refreshes app state.
 */
package com.nortetix.sleep

import org.json.JSONObject

/** 向服务端确认订单，并刷新应用状态 */
suspend fun confirmOrder(confirm: String, order: JSONObject): Result<Unit> = runCatching {
    Api.post(confirm, mapOf("orderno" to order.str("orderno")))
    AppState.refresh()
}
