package com.nortetix.sleep

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composer

/**
 * Holds every pager argument so the content can be rerun with a new Composer. The changed flags
 * are passed on as given.
 */
internal class FeedPagerLambda(
    private val items: List<SleepClip>,
    private val pager: PagerState,
    private val feedActive: Boolean,
    private val paused: Boolean,
    private val autoNext: Boolean,
    private val clock: VideoClock,
    private val onReachEnd: () -> Unit,
    private val onTogglePause: () -> Unit,
    private val onLongPress: () -> Unit,
    private val onProfile: (com.nortetix.sleep.SleepClip) -> Unit,
    private val onLike: (com.nortetix.sleep.SleepClip) -> Unit,
    private val onCollect: (com.nortetix.sleep.SleepClip) -> Unit,
    private val onComment: (com.nortetix.sleep.SleepClip) -> Unit,
    private val onShare: (com.nortetix.sleep.SleepClip) -> Unit,
    private val onSeries: (com.nortetix.sleep.SleepClip) -> Unit,
    private val onAction: () -> Unit,
    private val onFollow: (com.nortetix.sleep.SleepClip) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer, Int, Any?> {
    /**
     * Argument order must match feedPagerContent exactly. Several callbacks share a type, so a
     * swapped pair would still compile.
     */
    override operator fun invoke(
        p1: Composer,
        p2: Int
    ) = feedPagerContent(items, pager, feedActive,
        paused, autoNext, clock, onReachEnd, onTogglePause, onLongPress, onProfile, onLike, onCollect,
        onComment, onShare, onSeries, onAction, onFollow, changed, changed1, changed2, p1, p2)
}
