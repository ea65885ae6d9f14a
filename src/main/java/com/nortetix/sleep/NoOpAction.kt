/*
 * Action object whose invoke does nothing, for callers needing a () -> Unit.
 */
package com.nortetix.sleep

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
