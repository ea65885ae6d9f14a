/*
 * Likes a clip through the API; any thrown error returns null.
 */
package com.nortetix.sleep

import org.json.JSONObject

internal fun addLikeInfo(clip: SleepClip): JSONObject? = runCatching {
    Api.get("Video.addLike", mapOf("videoid" to clip.id)).optJSONObject(0)
}.getOrNull()
