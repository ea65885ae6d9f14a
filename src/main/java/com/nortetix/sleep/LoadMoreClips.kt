/*
 * Forwards unchanged to videoScreenLoadMore with the page counters, both lists and the type.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState

// 加载下一页
internal suspend fun loadMoreClips(pages: IntArray, rec: MutableState<List<SleepClip>>, drama: MutableState<List<SleepClip>>, type: Int) {
    videoScreenLoadMore(pages, rec, drama, type)
}
