/*
 * Turns a press and horizontal drag into a slider value: the down position reports at once, then
 * each horizontal move reports and is consumed, all through IosSliderState.update.
 */
package com.nortetix.sleep

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// 按下即按位置更新，随后横向拖动时持续更新并 consume 事件。
suspend fun AwaitPointerEventScope.iosSliderDrag(
    onChange: (Float) -> Unit,
    trackWidth: Float,
    scope: androidx.compose.ui.input.pointer.PointerInputScope,
) {
    val down = awaitFirstDown()
    IosSliderState.update(onChange, trackWidth, scope, down.position.x)
    horizontalDrag(down.id) { change ->
        IosSliderState.update(onChange, trackWidth, scope, change.position.x)
        change.consume()
    }
}

/** 滑块取值：按下或拖到的位置占轨道宽度的比例，限定在 0..1。 */
object IosSliderState {
    fun update(onChange: (Float) -> Unit, trackWidth: Float, scope: androidx.compose.ui.input.pointer.PointerInputScope, x: Float) {
        // Example: x = 150 on a 300-wide track gives 0.5, and x = 360 clamps to 1.
        onChange((x / trackWidth).coerceIn(0f, 1f))
    }
}
