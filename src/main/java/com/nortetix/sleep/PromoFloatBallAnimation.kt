/*
 * Springs the float ball's x value to target with low bounce and medium-low stiffness, and
 * suspends until the animation ends or is cancelled.
 */
package com.nortetix.sleep

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

suspend fun animatePromoFloatBall(x: Animatable<Float, AnimationVector1D>, target: Float) {
    x.animateTo(
        target,
        spring(dampingRatio = Spring.DampingRatioLowBouncy, stiffness = Spring.StiffnessMediumLow)
    )
}
