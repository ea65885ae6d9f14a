/*
 * Slides the card off the left edge, then sets paused, reports the clip's uid and later resets the
 * state.
 */
package com.nortetix.sleep

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 划走弹出：短动画把卡片推出屏幕，暂停并触发 onUser，稍后复位状态。 */
suspend fun swipeOut(
  widthPx: Float,
  onUser: (String) -> Unit,
  clip: SleepClip,
  swipeX: MutableFloatState,
  paused: MutableState<Boolean>,
  opening: MutableState<Boolean>,
) {
  // A target of -widthPx moves the card one full width to the left in 160 ms.
  animate(swipeX.floatValue, -widthPx, animationSpec = tween(160)) { v, _ -> swipeX.floatValue = v }
  paused.value = true
  onUser(clip.uid)
  // The card stays off-screen for these 400 ms before the offset resets.
  delay(400)
  swipeX.floatValue = 0f
  opening.value = false
}
