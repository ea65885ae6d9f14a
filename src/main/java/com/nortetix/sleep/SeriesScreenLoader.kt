/*
 * Sends the same series request as the player loader; any thrown error yields null.
 */
package com.nortetix.sleep

internal suspend fun loadSeriesForScreen(seriesId: String): Pair<SeriesInfo, List<SleepClip>>? = runCatching {
    VideoApi.series(seriesId)
}.getOrNull()
