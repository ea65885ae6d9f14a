package com.nortetix.sleep

import androidx.compose.runtime.Composer

/**
 * Holds every overlay argument so the content can be rerun with a new Composer. The changed,
 * changed1 and changed2 flags are passed on as given.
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
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int
) : Function2<Composer, Int, Any?> {
    override operator fun invoke(
        p1: Composer,
        p2: Int
    ) = episodeOverlayContent(clip, active, onAction1,
        onAction2, onAction3, onAction4, onAction5, onAction6, onAction7, onAction8, onAction9, changed,
        changed1, changed2,
        p1, p2)
}
