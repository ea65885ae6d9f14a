/*
 * Unfollows a series by running addSeriesCollect on the IO dispatcher, then updates the shared
 * list on the caller's context.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun unfollowSeries(id: String, seriesState: MutableState<List<JSONObject>>) {
    val result = withContext(Dispatchers.IO) { addSeriesCollect(id) }
    // On failure, seriesState is left unchanged and no message is shown.
    if (result.isSuccess) {
        // Removes every entry whose id matches, so duplicates go too.
        seriesState.value = seriesState.value.filterNot { it.str("id") == id }
        AppState.show("已取消追剧")
    }
}
