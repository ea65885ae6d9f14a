/*
 * Reports a clip to the API, wrapping any thrown failure in a Result.
 */
package com.nortetix.sleep

import org.json.JSONArray

suspend fun reportVideoResult(clip: SleepClip, reason: String): Result<JSONArray> = runCatching { Api.get("Video.report", mapOf("videoid" to clip.id, "content" to reason)) }
