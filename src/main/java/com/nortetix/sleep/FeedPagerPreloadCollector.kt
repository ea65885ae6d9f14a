/*
 * Every emitted index at or past lastIndex calls onNearEnd, so repeated emissions repeat the call;
 * an index outside items skips preloading.
 */
package com.nortetix.sleep

import kotlinx.coroutines.flow.FlowCollector

/**
 * 当前页变化时：到达最后一页则通知 [onNearEnd]；当前页若为带剧集的短剧则预加载其剧集。
 */
internal class FeedPagerPreloadCollector(
    private val items: List<SleepClip>,
    private val onNearEnd: () -> Unit
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value >= items.lastIndex) {
            onNearEnd()
        }
        items.getOrNull(value)
            ?.takeIf { it.isDramaVideo && it.hasSeries }
            ?.let { SeriesCache.preload(it.seriesId) }
    }
}
