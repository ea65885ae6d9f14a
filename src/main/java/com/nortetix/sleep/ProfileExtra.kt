/*
 * Asks Jy2.profileExtra for touid=uid; optJSONObject also gives null when entry 0 is missing or is
 * not an object.
 */
package com.nortetix.sleep

import org.json.JSONObject

// 请求失败时返回 null。
fun fetchProfileExtra(uid: String): JSONObject? = runCatching {
    Api.get("Jy2.profileExtra", mapOf("touid" to uid)).optJSONObject(0)
}.getOrNull()
