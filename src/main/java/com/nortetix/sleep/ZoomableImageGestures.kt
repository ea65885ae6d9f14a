package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.ranges.coerceIn

/**
 * 只有双指按下或图片已被放大时才处理缩放/平移并消费触摸；
 * 其余情况（单指且未放大）不消费事件。
 */
private suspend fun AwaitPointerEventScope.zoomGestures(
    scale: MutableState<Float>,
    offset: MutableState<Offset>
) {
    while (true) {
        val event = awaitPointerEvent()
        val pressedCount = event.changes.count { it.pressed }
        // One finger at scale 1 is left unconsumed, so taps and scrolling reach the parent.
        if (pressedCount < 2 && scale.value <= 1f) continue

        // Clamped to 1..5. For example, scale 4 with a zoom of 1.5 gives 5, not 6.
        val nextScale = (scale.value * calculateZoomSafe(event)).coerceIn(1f, 5f)
        val pan = calculatePanSafe(event)
        scale.value = nextScale
        // Back at scale 1 the offset resets, so the image recentres.
        offset.value = if (nextScale > 1f) offset.value + pan else Offset.Zero
        event.changes.forEach {
            if (it.positionChanged()) it.consume()
        }
    }
}
