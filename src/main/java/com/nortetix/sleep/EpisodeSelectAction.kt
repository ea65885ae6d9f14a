/*
 * Binds one clip to a selection callback as a no-argument function.
 */
package com.nortetix.sleep

internal class EpisodeSelectAction(
    private val onSelect: (SleepClip) -> Unit,
    private val ep: SleepClip,
) : () -> Unit {
    override fun invoke() = onSelect(ep)
}
