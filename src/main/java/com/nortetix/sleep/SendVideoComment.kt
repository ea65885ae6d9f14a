/*
 * Posts comment text for a video id, turning any thrown exception into a failed Result.
 */
package com.nortetix.sleep

import org.json.JSONArray

fun sendVideoComment(id: String, text: String): Result<JSONArray> = runCatching {
    Api.get(
        "Video.setComment",
        mapOf("videoid" to id, "touid" to "0", "commentid" to "0", "parentid" to "0", "content" to text)
    )
}
