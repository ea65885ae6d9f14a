/*
 * Asks User.getPmUserInfo for touid=uid and returns entry 0 only when it is a JSON object.
 */
package com.nortetix.sleep

import org.json.JSONObject

// 请求失败时返回 null。
fun fetchUserPmInfo(uid: String): JSONObject? = runCatching {
    Api.get("User.getPmUserInfo", mapOf("touid" to uid)).optJSONObject(0)
}.getOrNull()
