/*
 * Drags a floating ball freely, then springs it horizontally to the nearer side edge on release.
 */
package com.nortetix.sleep

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Grab page's ball drag: picks the nearest edge on release. */
internal suspend fun PointerInputScope.promoBallDrag(
    x: Animatable<Float, AnimationVector1D>,
    ballPx: Float, wPx: Float, margin: Float, scope: CoroutineScope,
    y: Animatable<Float, AnimationVector1D>,
    hPx: Float
) {
    // The ball's centre is compared with mid-width; with wPx 1080, ballPx 120 and x 500, the
    // centre 560 lands right, at 960 minus margin.
    detectDragGestures(
        onDragEnd = {
            val to = if (x.value + ballPx / 2 < wPx / 2) margin else wPx - ballPx - margin
            scope.launch { x.animateTo(to, spring(dampingRatio = 0.55f, stiffness = 420f)) }
        },
        onDrag = { change, d ->
            change.consume()
            scope.launch {
                // Keeps the ball fully within the width; every drag delta launches its own snap.
                x.snapTo((x.value + d.x).coerceIn(0f, wPx - ballPx))
                // Vertical travel is held between 12% and 82% of hPx; release never moves y.
                y.snapTo((y.value + d.y).coerceIn(hPx * 0.12f, hPx * 0.82f))
            }
        })
}
