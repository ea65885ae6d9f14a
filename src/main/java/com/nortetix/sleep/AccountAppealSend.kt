/*
 * Sends appeal text for the record's id, turning any thrown exception into a failed Result.
 */
package com.nortetix.sleep

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun accountAppealSend(p: JSONObject, content: String): Result<JSONArray> {
    return runCatching {
        Api.get("Safety.appeal", mapOf("punishid" to str(p, "id"), "content" to content))
    }
}
