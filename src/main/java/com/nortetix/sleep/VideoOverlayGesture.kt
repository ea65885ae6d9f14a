package com.nortetix.sleep

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Tells a tap, a long press (450 ms) and a double tap (second press within 250 ms) apart; a double tap adds a heart and likes once.
internal suspend fun AwaitPointerEventScope.awaitVideoOverlayGesture(slop: Float, hearts: SnapshotStateList<Heart>, onLongPress: State<() -> Unit>, onTap: State<() -> Unit>, liked: State<Boolean>, onLike: State<() -> Unit>) {
    // Initial pass with requireUnconsumed false lets this see the press before child handlers,
    // even if it was already consumed. The loop starts from the press itself, so the long press
    // timer runs from the first event.
    val first = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial); val start = first.position; val down = first.uptimeMillis; var long = false; var moved = false; var event = currentEvent
    while (true) {
        val current = event.changes.firstOrNull { it.id == first.id }
        if (current != null) {
            val delta = current.position - start
            // Comparing squared distance against slop squared avoids a square root; a drag or
            // consumption by another handler cancels tap and double tap.
            if (delta.x * delta.x + delta.y * delta.y > slop * slop || current.isConsumed) moved = true
            else if (current.pressed) {
                // The long flag makes the long press fire once per hold; a finger held still sends
                // no events, so the wait for the next one ends when the 450 ms are up.
                if (!long && current.uptimeMillis - down >= 450) { onLongPress.value(); long = true }
                val next = if (long) awaitPointerEvent(PointerEventPass.Initial) else withTimeoutOrNull(450 - (current.uptimeMillis - down)) { awaitPointerEvent(PointerEventPass.Initial) }
                if (next == null) { onLongPress.value(); long = true } else event = next
                continue
            }
        }
        break
    }
    if (long || moved) return
    // The 250 ms double-tap window starts at release, not at the first press.
    val second = withTimeoutOrNull(250) { awaitFirstDown() }
    if (second == null) onTap.value()
    else { hearts.add(Heart(System.nanoTime(), second.position)); if (!liked.value) onLike.value() }
}
