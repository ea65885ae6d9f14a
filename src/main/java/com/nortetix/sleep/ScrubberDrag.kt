/*
 * Maps one press-and-drag to clock times, seeking once at release.
 */
package com.nortetix.sleep

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** 进度条拖拽：把 x 位置映射到 [0, duration]。 */
internal suspend fun AwaitPointerEventScope.scrubDrag(clock: VideoClock) {
    val down = awaitFirstDown()
    val total = clock.duration.coerceAtLeast(0.01f)
    fun scrubAt(x: Float): Float {
        // A width floor of 1 avoids division by zero, so x 150 on width 300 with a total of 60
        // gives 30.
        val w = size.width.coerceAtLeast(1)
        return (x.coerceIn(0f, size.width.toFloat()) / w) * total
    }
    clock.scrubbing = true
    clock.time = scrubAt(down.position.x)
    horizontalDrag(down.id) { change ->
        clock.time = scrubAt(change.position.x)
        change.consume()
    }
    // Seek runs once with the final time and is skipped when seek is null.
    clock.seek?.invoke(clock.time)
    clock.scrubbing = false
}
