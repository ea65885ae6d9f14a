package com.nortetix.sleep

/**
 * Binds one episode to the callback so invoking takes no arguments.
 */
internal class EpisodeSelectAction(
    private val onSelect: (com.nortetix.sleep.SleepClip) -> Unit,
    private val ep: com.nortetix.sleep.SleepClip,
) : () -> Unit {
    override fun invoke() = onSelect(ep)
}
