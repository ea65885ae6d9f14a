/*
 * Both functions call Video.addSeriesCollect with the series id: one returns the raw array as a
 * Result, the other reads iscollect.
 */
package com.nortetix.sleep

import org.json.JSONArray

suspend fun addSeriesCollect(id: String): Result<JSONArray> =
    runCatching { Api.get("Video.addSeriesCollect", mapOf("seriesid" to id)) }

/**
 * Null if the call throws or element 0 is not an object.
 */
internal fun seriesCollectState(seriesId: String): String? = runCatching {
    Api.get("Video.addSeriesCollect", mapOf("seriesid" to seriesId)).optJSONObject(0)?.str("iscollect")
}.getOrNull()
