/*
 * Shows one image that pinch-zooms between 1x and 5x, pans once enlarged, and closes on tap. Scale
 * and offset are shared state: the gesture loop writes them and graphicsLayer reads them.
 * ZoomableImage reports each flip of the zoomed flag. Two pointerInput handlers run side by side,
 * and the zoom loop leaves single-finger touches on an unzoomed image unconsumed for the tap
 * detector.
 */
package com.nortetix.sleep

import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/**
 * 只有双指按下或图片已被放大时才处理缩放/平移并消费触摸；
 * 其余情况（单指且未放大）不消费事件。
 */
private suspend fun AwaitPointerEventScope.zoomGestures(
    scale: MutableState<Float>,
    offset: MutableState<Offset>
) {
    while (true) {
        val event = awaitPointerEvent()
        val pressedCount = event.changes.count { it.pressed }
        // One finger on an unzoomed image is skipped, so that event stays unconsumed.
        if (pressedCount < 2 && scale.value <= 1f) continue

        // The current scale is multiplied by this event's zoom and then clamped. For example, at
        // 4.5x a zoom of 1.2 gives 5.4, which is clamped to 5.
        val nextScale = (scale.value * calculateZoomSafe(event)).coerceIn(1f, 5f)
        val pan = calculatePanSafe(event)
        scale.value = nextScale
        // Returning to 1x resets the offset so the image recenters, and pan accumulates only while
        // enlarged.
        offset.value = if (nextScale > 1f) offset.value + pan else Offset.Zero
        event.changes.forEach {
            if (it.positionChanged()) it.consume()
        }
    }
}

/** 两指缩放倍数；算不出（单指、NaN）时按 1 处理 */
internal fun calculateZoomSafe(e: PointerEvent): Float =
    e.calculateZoom().takeIf { it.isFinite() && it > 0f } ?: 1f

/** 手指平移量；算不出时为零 */
internal fun calculatePanSafe(e: PointerEvent): Offset =
    e.calculatePan().takeIf { it.isValid() } ?: Offset.Zero

/** 可缩放的单张图：双指 1–5 倍、放大后可拖动，点按关闭；缩放状态通过 [onZoomChanged] 告知外层 */
@Composable
internal fun ZoomableImage(url: String, onClose: () -> Unit, onZoomChanged: (Boolean) -> Unit) {
    val scale = remember { mutableStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val zoomed = scale.value > 1f
    // Fires only when zoomed flips, so going from 1 to 1.3 to 2 reports true once.
    LaunchedEffect(zoomed) { onZoomChanged(zoomed) }
    AsyncImage(
        Api.abs(url), null,
        Modifier.fillMaxSize()
            .pointerInput(Unit) { awaitPointerEventScope { zoomGestures(scale, offset) } }
            .pointerInput(Unit) { detectTapGestures(onTap = { onClose() }) }
            .graphicsLayer {
                // Scaling uses the layer's default center pivot, and translation adds the
                // accumulated pan in pixels.
                scaleX = scale.value; scaleY = scale.value
                translationX = offset.value.x; translationY = offset.value.y
            },
        contentScale = ContentScale.Fit
    )
}
