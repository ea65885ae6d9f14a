/*
 * Snaps the page shift straight to the drag's x offset with no animation, so the page follows the
 * finger.
 */
package com.nortetix.sleep

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

// 拖动中位移完全跟手：直接 snap 到手指位置，不播放动画。
internal suspend fun snapShiftToDrag(
    shift: Animatable<Float, AnimationVector1D>,
    dragOffset: Offset
) {
    shift.snapTo(dragOffset.x)
}
