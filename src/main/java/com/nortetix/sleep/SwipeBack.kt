/*
 * Springs the card's horizontal offset back to zero, writing each frame into swipeX.
 */
package com.nortetix.sleep

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

/** 回到原位：弹簧动画把卡片拉回 swipeX = 0。 */
suspend fun swipeBack(swipeX: MutableFloatState) {
  // A damping ratio below 1 lets the card overshoot slightly before settling.
  animate(
    swipeX.floatValue,
    0f,
    animationSpec = spring(dampingRatio = 0.85f, stiffness = 600f),
  ) { v, _ -> swipeX.floatValue = v }
}
