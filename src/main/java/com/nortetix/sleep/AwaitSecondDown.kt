/*
 * Suspends until a pointer goes down and returns that change, even if it was already consumed,
 * seeing it in the Initial pass before descendant handlers.
 */
package com.nortetix.sleep

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange

suspend fun AwaitPointerEventScope.awaitSecondDown(): PointerInputChange {
    return awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
}
