/*
 * Settles a released swipe: if the projected drag passes exitPx, the page slides fully off screen
 * and the back stack is popped; otherwise it springs back to zero.
 */
package com.nortetix.sleep

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import androidx.navigation.NavHostController
import kotlin.math.abs

// 抬手结算：位移+速度外推超过阈值 → 整页滑出并返回；否则用 spring 回弹到 0
internal suspend fun settleUserPageSwipe(
    shift: Animatable<Float, AnimationVector1D>,
    dragOffset: Offset,
    dragVelocity: Offset,
    exitPx: Float,
    screenPx: Float,
    nav: NavHostController?
) {
    // Adds 0.2 s of velocity to the offset, so a 100 px offset at 800 px/s projects to 260 px.
    val projected = dragOffset.x + dragVelocity.x * 0.2f
    if (abs(projected) > exitPx) {
        // The exit side follows the sign of the offset, not of the velocity, and a zero offset
        // exits to the left.
        shift.animateTo(
            targetValue = if (dragOffset.x > 0f) screenPx else -screenPx,
            animationSpec = tween(durationMillis = 160)
        )
        // 退出动画播完后才 pop
        nav?.popBackStack()
    } else {
        shift.animateTo(
            targetValue = 0f,
            animationSpec = spring(dampingRatio = 0.85f, stiffness = 600f)
        )
    }
}
