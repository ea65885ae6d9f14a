/*
 * Detects a one-finger swipe, locks it to horizontal or vertical, and reports the running offset
 * and the release velocity. Events are read in the Initial pass, so this sees them before child
 * handlers, and nothing is consumed until a direction is chosen. The Modifier wrapper restarts the
 * function through awaitEachGesture, so direction, total and the tracker start fresh for each
 * gesture.
 */
package com.nortetix.sleep

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker

/**
 * 左右滑删除手势的输入检测 + 速度跟踪。
 *
 * 1. 等待第一个 pointer down，初始化 VelocityTracker
 * 2. 逐 event 累计 delta、收速度样本
 * 3. 多指按下 → 结束（已定方向时以零速度回调 onEnd）
 * 4. 任一轴超过 touchSlop 后判定主方向：|x| > |y| 为横向(direction=1)，否则纵向(direction=2)
 *    再调 allow() 判定是否允许滑，不允许则放弃手势
 * 5. direction != 0 后 consume 事件，按下期间调用 onDrag
 * 6. 抬起 → 取 velocity，回调 onEnd
 *
 * @param onEnd 结束时调用：(direction, total, velocity)
 * @param allow 方向确定后的准入检查：返回 true 允许，false 放弃手势
 * @param onDrag 每个 move event 调用：(direction, total)
 */
internal suspend fun AwaitPointerEventScope.swipeGesture(
    onEnd: (direction: Int, total: androidx.compose.ui.geometry.Offset, velocity: androidx.compose.ui.geometry.Offset) -> Unit,
    allow: (direction: Int, total: androidx.compose.ui.geometry.Offset) -> Boolean,
    onDrag: (direction: Int, total: androidx.compose.ui.geometry.Offset) -> Unit,
) {
    // With requireUnconsumed set to false, a down that a child has already consumed still starts
    // tracking.
    val down = awaitFirstDown(false, PointerEventPass.Initial)
    val tracker = VelocityTracker()
    tracker.addPosition(down.uptimeMillis, down.position)
    var total = androidx.compose.ui.geometry.Offset.Zero
    val touchSlop = viewConfiguration.touchSlop
    var direction = 0
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // 多指按下时结束手势
        if (event.changes.count { it.pressed } > 1) {
            if (direction != 0) onEnd(direction, total, androidx.compose.ui.geometry.Offset.Zero)
            return
        }
        // If the first pointer's change is gone, leave the loop and go on to the end callback.
        val change = event.changes.find { it.id == down.id } ?: break
        val delta = change.position - change.previousPosition
        total += delta
        tracker.addPosition(change.uptimeMillis, change.position)
        // Until a direction is set, a move that stays inside the slop is skipped without
        // consuming, and a lift inside the slop ends the gesture with no callbacks.
        if (direction == 0) {
            // 任一轴超过 touchSlop → 判定主方向
            if (kotlin.math.abs(total.x) > touchSlop || kotlin.math.abs(total.y) > touchSlop) {
                // Ties go vertical: with total (10, -10) and a slop of 8, |x| equals |y|, so
                // direction becomes 2.
                direction = if (kotlin.math.abs(total.x) > kotlin.math.abs(total.y)) 1 else 2
                // Returning here skips onEnd, and nothing has been consumed yet, so other handlers
                // still receive the gesture.
                if (!allow(direction, total)) return
            } else if (change.pressed) continue
            else break
        }
        change.consume()
        if (change.pressed) {
            onDrag(direction, total)
        } else break
    }
    if (direction != 0) {
        val vel = tracker.calculateVelocity()
        onEnd(direction, total, androidx.compose.ui.geometry.Offset(vel.x, vel.y))
    }
}

/** 以 Modifier 形式挂上 [swipeGesture]：每个手势重新开始，[key] 变化时重建。 */
internal fun androidx.compose.ui.Modifier.swipeGesture(
    key: Any?,
    allow: (direction: Int, total: androidx.compose.ui.geometry.Offset) -> Boolean,
    onDrag: (direction: Int, total: androidx.compose.ui.geometry.Offset) -> Unit,
    onEnd: (direction: Int, total: androidx.compose.ui.geometry.Offset, velocity: androidx.compose.ui.geometry.Offset) -> Unit,
) = pointerInput(key) { awaitEachGesture { swipeGesture(onEnd, allow, onDrag) } }
