/*
 * Shows a full-screen video in a dialog that closes on a downward drag or a tap on the close icon.
 * PostVideoPlayer creates the animated offset and coroutine scope once and hands them to
 * CommunityVideoPlayerContent. The content moves the player layer by that offset and fades the
 * black backdrop as the offset grows. Drag callbacks snap the offset, release either closes or
 * animates it back to zero, and each recomposition reads it again.
 */
package com.nortetix.sleep

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun BoxWithConstraintsScope.CommunityVideoPlayerContent(
    shift: Animatable<Offset, AnimationVector2D>,
    scope: CoroutineScope,
    onClose: () -> Unit,
    onProfile: () -> Unit,
    url: String
) {
    val statusTop = LocalStatusTop.current
    // Clamping to 1 keeps the division below finite when the constraints report zero size.
    val screenWidthPx = constraints.maxWidth.toFloat().coerceAtLeast(1f)
    val screenHeightPx = constraints.maxHeight.toFloat().coerceAtLeast(1f)
    // Vertical travel is weighted by 1.6, so on a 1000px-tall screen y=250 gives 0.4 and a
    // backdrop alpha of 0.6; from y=625 on it is fully transparent.
    val normalizedSwipe = max(abs(shift.value.x) / screenWidthPx, (shift.value.y / screenHeightPx) * 1.6f).coerceIn(0f, 1f)

    // Drawn before the player so it sits behind it.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 1f - normalizedSwipe)))

    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                translationX = shift.value.x
                // The layer never moves above its rest position, even if the offset goes negative.
                translationY = shift.value.y.coerceAtLeast(0f)
            }
            .swipeGesture(
                Unit,
                allow = { direction, drag -> direction == 1 || drag.y > 0f },
                onDrag = { _, dragAmount ->
                    scope.launch {
                        // Only the vertical part of the drag is applied. x stays where it was, and
                        // y never goes below 0. dragAmount is the total since the gesture began.
                        shift.snapTo(
                            Offset(
                                shift.value.x,
                                dragAmount.y.coerceAtLeast(0f)
                            )
                        )
                    }
                },
                onEnd = { _, drag, velocity ->
                    scope.launch {
                        // A drag past 160px always closes; between 60 and 160px it closes only on
                        // a downward drag released faster than 420, so y=100 at speed 500 closes,
                        // while speed 300 springs back.
                        if (shift.value.y > 160f || (shift.value.y > 60f && drag.y > 0f && abs(velocity.y) > 420f)) {
                            onClose()
                        } else {
                            // Returning to zero also restores the backdrop to fully opaque.
                            shift.animateTo(Offset.Zero, spring(dampingRatio = Spring.DampingRatioLowBouncy))
                        }
                    }
                }
            )
    ) {
        ClipPlayer(href = url, modifier = Modifier.fillMaxSize())
    }

    // Placed after and outside the translated box, so it stays on top and does not move with the
    // drag.
    Icon(
        imageVector = Icons.Filled.Cancel,
        contentDescription = "关闭",
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(top = statusTop)
            .padding(20.dp)
            .size(32.dp)
            .clickable { onClose() },
        tint = Color.White
    )
}

/** 全屏播放动态里的视频：下拉或点 ✕ 关闭 */
@Composable
internal fun PostVideoPlayer(url: String, onClose: () -> Unit, onProfile: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Remembered so the offset survives recomposition while the dialog is shown.
    val shift = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    // onClose is also the dismiss request, and both properties let the content span the whole
    // window.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            CommunityVideoPlayerContent(shift, scope, onClose, onProfile, url)
        }
    }
}
