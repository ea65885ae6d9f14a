package com.nortetix.sleep

import androidx.compose.runtime.Composable

/**
 * Holds every overlay argument of the series player's episode overlay ([VideoOverlay]).
 */
internal class EpisodeOverlayLambda(
    private val clip: SleepClip,
    private val active: Boolean,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onAction7: () -> Unit,
    private val onAction8: () -> Unit,
    private val onAction9: () -> Unit,
) {
    @Composable
    operator fun invoke() = VideoOverlay(clip, active, onAction1,
        onAction2, onAction3, onAction4, onAction5, onAction6, onAction7, onAction8, onAction9)
}
