/*
 * Settles an image-viewer drag after release by paging, closing or springing back. The release
 * offset is projected forward by velocity times 0.2 and compared against a threshold for the
 * active axis. A page change slides the image fully off screen, changes the shared index, then
 * snaps the offset to zero so the new image starts centered. An axis value of 1 selects horizontal
 * handling and any other value selects vertical.
 */
package com.nortetix.sleep

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import kotlin.math.abs

class ImageViewerDragSettle(
    private val axis: Int,
    private val t: Offset,
    private val v: Offset,
    private val w: Float,
    private val last: Int,
    private val shiftX: Animatable<Float, AnimationVector1D>,
    private val onClose: () -> Unit,
    private val shiftY: Animatable<Float, AnimationVector1D>,
    private val h: Float,
    private val index: MutableIntState,
) {
    // 放手结算: 判定是滑走(切图/关闭)还是回弹归位。
    suspend fun run() {
        if (axis == 1) {
            // Example: w=1000, t.x=-150 and v.x=-600 give proj=-270, past -220, so the viewer
            // pages forward unless already at last.
            val proj = t.x + v.x * 0.2f
            when {
                proj < -w * 0.22f && index.intValue < last -> {            // 滑到下一张
                    // The index changes only after the outgoing image has left the screen.
                    shiftX.animateTo(-w, tween(180)); index.intValue++; shiftX.snapTo(0f)
                }
                proj > w * 0.22f && index.intValue > 0 -> {                 // 滑到上一张
                    shiftX.animateTo(w, tween(180)); index.intValue--; shiftX.snapTo(0f)
                }
                // Reached only when the threshold is passed but no neighbour exists in that
                // direction.
                abs(proj) > w * 0.22f -> {                                  // 已到首尾时扔出去 = 关闭
                    shiftX.animateTo(if (proj > 0) w else -w, tween(180)); onClose()
                }
                else -> {
                    shiftX.animateTo(0f, spring(dampingRatio = 0.9f, stiffness = 500f))
                }
            }
        } else {
            val proj = t.y + v.y * 0.2f
            when {
                // The vertical threshold is a fixed 260 and is not scaled by h.
                abs(proj) > 260f -> {                                       // 竖向扔出去 = 关闭
                    shiftY.animateTo(if (proj > 0) h else -h, tween(180)); onClose()
                }
                else -> {
                    shiftY.animateTo(0f, spring(dampingRatio = 0.9f, stiffness = 500f))
                }
            }
        }
    }
}
