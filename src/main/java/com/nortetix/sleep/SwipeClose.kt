/*
 * Animates the swipe offset back to 0, unlike resetSwipe, which jumps there at once.
 */
package com.nortetix.sleep

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun closeSwipe(offset: Animatable<Float, AnimationVector1D>) { offset.animateTo(0f) }
