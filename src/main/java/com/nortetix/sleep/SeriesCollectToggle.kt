/*
 * Reads a series' collect state on IO, then clears busy and reports the new state.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleSeriesCollect(seriesId: String, busy: MutableState<Boolean>, collected: MutableState<Boolean>) {
    val s = withContext(Dispatchers.IO) { seriesCollectState(seriesId) }
    // busy is cleared even when s is null, in which case collected stays unchanged.
    busy.value = false
    if (s != null) {
        collected.value = s == "1"
        AppState.show(if (collected.value) "已加入追剧" else "已取消追剧")
    }
}
