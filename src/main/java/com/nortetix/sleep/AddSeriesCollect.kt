package com.nortetix.sleep

import org.json.JSONArray

/**
 * Failures, including cancellation, come back as Result.failure instead of being thrown.
 */
suspend fun addSeriesCollect(id: String): Result<JSONArray> =
    runCatching { Api.get("Video.addSeriesCollect", mapOf("seriesid" to id)) }
