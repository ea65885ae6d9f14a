package com.nortetix.sleep

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max

@Composable
internal fun BoxWithConstraintsScope.CommunityVideoPlayerContent(
    shift: Animatable<Offset, AnimationVector2D>,
    scope: CoroutineScope,
    onClose: () -> Unit,
    onProfile: () -> Unit,
    url: String
) {
    val statusTop = LocalStatusTop.current
    // Floored at 1 px so the divisions below never divide by zero before layout gives a size.
    val screenWidthPx = constraints.maxWidth.toFloat().coerceAtLeast(1f)
    val screenHeightPx = constraints.maxHeight.toFloat().coerceAtLeast(1f)
    // Vertical drag counts 1.6× its share of the height, e.g. 500 px on a 2000 px screen gives
    // 0.4. The larger of the two fractions wins, clamped to 0..1.
    val normalizedSwipe = max(abs(shift.value.x) / screenWidthPx, (shift.value.y / screenHeightPx) * 1.6f).coerceIn(0f, 1f)

    // The backdrop fades as the swipe grows, so a full swipe leaves it fully transparent.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 1f - normalizedSwipe)))

    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                translationX = shift.value.x
                // The clamp keeps the content from ever rising above its resting position.
                translationY = shift.value.y.coerceAtLeast(0f)
            }
            .swipeGesture(
                shouldConsume = { direction, drag -> direction == 1 || drag.y > 0f },
                onDrag = { _, dragAmount ->
                    scope.launch {
                        // Only the vertical part of the drag is applied. x stays where it was, and
                        // y never goes below 0.
                        shift.snapTo(
                            Offset(
                                shift.value.x,
                                (shift.value.y + dragAmount.y).coerceAtLeast(0f)
                            )
                        )
                    }
                },
                onDragEnd = { _, drag, velocity ->
                    scope.launch {
                        // Closes past 160 px, or past 60 px when the drag is still downward and
                        // vertical speed exceeds 420. Anything less springs back to rest.
                        if (shift.value.y > 160f || (shift.value.y > 60f && drag.y > 0f && abs(velocity.y) > 420f)) {
                            onClose()
                        } else {
                            shift.animateTo(Offset.Zero, spring(dampingRatio = Spring.DampingRatioLowBouncy))
                        }
                    }
                }
            )
    ) {
        ClipPlayer(url = url, modifier = Modifier.fillMaxSize())
    }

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
