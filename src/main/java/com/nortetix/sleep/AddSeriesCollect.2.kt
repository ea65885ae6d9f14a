package com.nortetix.sleep

import kotlin.collections.mapOf

/**
 * Null when the request throws or no first result object exists.
 */
internal fun addSeriesCollect(seriesId: String): String? = runCatching {
    Api.get("Video.addSeriesCollect", mapOf("seriesid" to seriesId)).optJSONObject(0)?.str("iscollect")
}.getOrNull()
