/*
 * Jumps the swipe offset straight to 0 with no animation, unlike closeSwipe.
 */
package com.nortetix.sleep

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun resetSwipe(offset: Animatable<Float, AnimationVector1D>) { offset.snapTo(0f) }
