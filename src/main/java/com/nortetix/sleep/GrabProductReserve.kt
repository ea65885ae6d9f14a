/*
 * Sends the Grab.reserve request for one product on the IO dispatcher, and wraps any thrown
 * exception in a failed Result.
 */
package com.nortetix.sleep

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 预约商品。 */
suspend fun grabReserve(productId: String): Result<JSONObject?> = withContext(Dispatchers.IO) {
    runCatching {
        Api.get("Grab.reserve", mapOf("productid" to productId)).optJSONObject(0)
    }
}
