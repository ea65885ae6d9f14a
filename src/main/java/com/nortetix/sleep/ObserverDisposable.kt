/*
 * A DisposableEffect result that removes the given observer from the owner's lifecycle when the
 * effect is disposed, so the observer does not outlive the effect.
 */
package com.nortetix.sleep

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
