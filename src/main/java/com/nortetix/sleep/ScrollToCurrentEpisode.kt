/*
 * Animates the list toward the clip matching currentId after a 200 ms pause.
 */
package com.nortetix.sleep

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay

/** 预留上方 2 集，让当前集落在列表顶部附近。 */
internal suspend fun scrollToCurrentEpisode(
    episodes: List<SleepClip>,
    state: LazyListState,
    currentId: String,
) {
    val index = episodes.indexOfFirst { it.id == currentId }
    // A missing id (-1) or an index of 2 or less skips scrolling, and index 5 scrolls to item 3.
    if (index > 2) {
        delay(200L)
        state.animateScrollToItem(index - 2)
    }
}
