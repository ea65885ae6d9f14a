/*
 * Requests a comment like by comment id and sign, and yields element 0 as an object, null, or a
 * failure.
 */
package com.nortetix.sleep

import org.json.JSONObject

internal suspend fun addCommentLikeResult(comment: PostComment, sign: String): Result<JSONObject?> = runCatching {
    val body = mapOf("commentid" to comment.id, "sign" to sign)
    val payload = Api.get("Dynamic.addCommentLike", body)
    payload.optJSONObject(0)
}
