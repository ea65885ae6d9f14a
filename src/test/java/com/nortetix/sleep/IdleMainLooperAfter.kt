package com.nortetix.sleep

import androidx.compose.runtime.snapshots.Snapshot
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

/**
 * Runs what is left on the main looper after the compose rule is torn down: a dispatch dropped by Robolectric's
 * looper reset would leave Compose's process-wide AndroidUiDispatcher stuck, so that state written off the main
 * thread never reaches the screen in the next test of the class. Put it outside the compose rule (order 0).
 * Every compose-rule class makes its rule with StandardTestDispatcher(), so that effects resume on the test thread,
 * as they resume on the main thread in the app: with the default unconfined dispatcher an effect resumed after
 * withContext(Dispatchers.IO) can run a frame's layout on the IO thread, racing the main thread's. Queued effects
 * run when a wait advances the clock, not in a scroll action, so classes whose steps would scroll use a tall screen.
 */
class IdleMainLooperAfter : ExternalResource() {
    override fun after() = ShadowLooper.idleMainLooper()
}

/** State written off the main thread reaches the screen once apply notifications go out and the main looper runs. */
fun applyWritesAndRunLooper() { Snapshot.sendApplyNotifications(); ShadowLooper.idleMainLooper() }
