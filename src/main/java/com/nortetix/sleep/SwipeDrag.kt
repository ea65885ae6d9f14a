/*
 * Moves the offset by the drag delta with no animation, clamped to [-1.4 × revealPx, 0]; for
 * example, revealPx 100, value -90 and drag -80 clamp to -140.
 */
package com.nortetix.sleep

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.ranges.coerceIn

suspend fun dragSwipe(offset: Animatable<Float, AnimationVector1D>, drag: Float, revealPx: Float) =
    offset.snapTo((offset.value + drag).coerceIn(-revealPx * 1.4f, 0f))
