/*
 * Fetches page one of the session user's followed series; any thrown error gives an empty list.
 */
package com.nortetix.sleep

import org.json.JSONObject

suspend fun loadFollowSeries(): List<JSONObject> = try {
    jsonList(Api.get("Video.getFollowSeriesList", mapOf("uid" to Session.uid, "p" to "1")))
} catch (_: Throwable) {
    emptyList()
}
