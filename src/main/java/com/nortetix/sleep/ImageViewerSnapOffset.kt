/*
 * During a drag, writes the current drag offset straight into the shift for the active axis, with
 * no animation. Axis 1 means x and any other value means y, the same split as the drag settle.
 */
package com.nortetix.sleep

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

// 按拖动方向把对应的位移直接设为当前偏移。
class ImageViewerSnapOffset(
    private val axis: Int,
    private val shiftX: Animatable<Float, AnimationVector1D>,
    private val t: Offset,
    private val shiftY: Animatable<Float, AnimationVector1D>,
) {
    suspend operator fun invoke() { if (axis == 1) shiftX.snapTo(t.x) else shiftY.snapTo(t.y) }
}
