/*
 * Animates the offset to fully open (-revealPx) or to closed (0), whichever is nearer.
 */
package com.nortetix.sleep

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun settleSwipe(offset: Animatable<Float, AnimationVector1D>, revealPx: Float) {
    // With revealPx 100, -60 opens to -100, while -50 is not below -50 and closes to 0.
    val target = if (offset.value < -revealPx / 2) -revealPx else 0f
    offset.animateTo(target)
}
