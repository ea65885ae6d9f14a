/*
 * Wraps a lifecycle observer registration so that disposing the Compose effect result removes that
 * observer from its owner's lifecycle.
 */
package com.nortetix.sleep

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ChannelListObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
