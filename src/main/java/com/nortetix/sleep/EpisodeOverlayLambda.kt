/*
 * Invoking the object draws VideoOverlay with the captured values passed straight through in
 * declaration order, so the overlay never changes unless a new instance is built.
 */
package com.nortetix.sleep

import androidx.compose.runtime.Composable

/**
 * Holds every overlay argument of the series player's episode overlay ([VideoOverlay]).
 */
internal class EpisodeOverlayLambda(
    private val clip: SleepClip,
    private val showPaused: Boolean,
    private val onTogglePause: () -> Unit,
    private val onLongPress: () -> Unit,
    private val onProfile: () -> Unit,
    private val onLike: () -> Unit,
    private val onCollect: () -> Unit,
    private val onComment: () -> Unit,
    private val onShare: () -> Unit,
    private val onSeries: () -> Unit,
    private val onFollow: () -> Unit,
) {
    /**
     * As a Composable operator, an instance can be called like a composable lambda.
     */
    @Composable
    operator fun invoke() = VideoOverlay(clip, showPaused, onTogglePause,
        onLongPress, onProfile, onLike, onCollect, onComment, onShare, onSeries, onFollow)
}
