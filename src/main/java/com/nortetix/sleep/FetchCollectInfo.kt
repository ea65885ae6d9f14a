/*
 * Requests a clip's collect info; returns the first reply object, or null on any failure.
 */
package com.nortetix.sleep

import org.json.JSONObject

fun fetchCollectInfo(clip: SleepClip): JSONObject? =
    runCatching { Api.get("Video.addCollect", mapOf("videoid" to clip.id)).optJSONObject(0) }.getOrNull()
