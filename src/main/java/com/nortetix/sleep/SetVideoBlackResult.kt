/*
 * Asks the API to blacklist a video by id, returning failures as a Result.
 */
package com.nortetix.sleep

import org.json.JSONArray

suspend fun setVideoBlackResult(id: String): Result<JSONArray> = runCatching { Api.get("Video.setBlack", mapOf("videoid" to id)) }
