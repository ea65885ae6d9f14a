/*
 * Returns the first object from User.getPmUserInfo for uid, or null when it is absent or anything
 * throws.
 */
package com.nortetix.sleep

import org.json.JSONObject

fun fetchPmUserInfo(uid: String): JSONObject? = runCatching {
    Api.get("User.getPmUserInfo", mapOf("touid" to uid)).optJSONObject(0)
}.getOrNull()
