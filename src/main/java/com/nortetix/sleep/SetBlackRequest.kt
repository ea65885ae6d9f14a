package com.nortetix.sleep

import org.json.JSONArray

/**
 * Calls User.setBlack for uid and wraps any thrown exception in a failed Result.
 */
fun setBlackRequest(uid: String): Result<JSONArray> = runCatching {
    Api.get("User.setBlack", mapOf("touid" to uid))
}
