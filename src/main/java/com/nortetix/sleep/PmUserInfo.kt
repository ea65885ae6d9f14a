package com.nortetix.sleep

import org.json.JSONObject

/** User.getPmUserInfo(touid)；失败时返回 null。 */
suspend fun pmUserInfo(peerId: String): JSONObject? =
    runCatching { Api.get("User.getPmUserInfo", mapOf("touid" to peerId)).optJSONObject(0) }.getOrNull()
