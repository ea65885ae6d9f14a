/*
 * Shows a full-screen image viewer inside a dialog. ImageViewer keeps the page index, a zoom flag
 * and two offset animatables, and ImageViewerContent reads all four to place the pages, backdrop
 * and top bar. Gesture callbacks launch coroutines on the shared scope that pass those offsets,
 * and for settling the index and onClose, to ImageViewerSnapOffset or ImageViewerDragSettle. Pages
 * sit a whole screen width apart, shifted by the horizontal offset, and only three are composed at
 * once.
 */
package com.nortetix.sleep

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun BoxScope.ImageViewerContent(
    boxScope: BoxWithConstraintsScope,
    last: Int,
    shiftX: Animatable<Float, AnimationVector1D>,
    shiftY: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    onClose: () -> Unit,
    indexState: MutableIntState,
    zoomedState: MutableState<Boolean>,
    urls: List<String>
) {
    // Clamping to at least one pixel keeps the divisions in closeProgress finite when the
    // constraints are zero.
    val widthPx = boxScope.constraints.maxWidth.toFloat().coerceAtLeast(1f)
    val heightPx = boxScope.constraints.maxHeight.toFloat().coerceAtLeast(1f)
    // Swiping past the first or last image counts towards closing the viewer
    val pulling = (indexState.intValue == last && shiftX.value < 0f) ||
            (indexState.intValue == 0 && shiftX.value > 0f)
    // Example: width 1000 and shiftX -300 on the last page gives 0.3. Height 2000 and shiftY 500
    // gives 0.25 × 1.6 = 0.4. The larger value, 0.4, leaves the backdrop at alpha 0.6. A vertical
    // drag fully clears the backdrop at 62.5% of the height.
    val closeProgress = maxOf(
        if (pulling) abs(shiftX.value) / widthPx else 0f,
        abs(shiftY.value) / heightPx * 1.6f
    ).coerceIn(0f, 1f)
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 1f - closeProgress)))
    // The predicate is true only while the current page is unzoomed. The other two callbacks each
    // launch a new coroutine that forwards the axis and t, plus v for the settle, together with
    // both offsets.
    Box(
        Modifier
            .fillMaxSize()
            .swipeGesture(
                zoomedState.value,
                { _, _ -> !zoomedState.value },
                { axis, t ->
                    scope.launch { ImageViewerSnapOffset(axis, shiftX, t, shiftY)() }
                },
                { axis, t, v ->
                    scope.launch {
                        // Unlike the snap, the settle also receives both page dimensions, the last
                        // index, the index state and onClose.
                        ImageViewerDragSettle(
                            axis,
                            t,
                            v,
                            widthPx,
                            last,
                            shiftX,
                            onClose,
                            shiftY,
                            heightPx,
                            indexState
                        ).run()
                    }
                }
            )
    ) {
        urls.forEachIndexed { pageIndex, url ->
            // Only the current page and its neighbours are composed
            if (abs(pageIndex - indexState.intValue) <= 1) {
                // Keying by url and position ties each page's composition state to its own image
                // as the three-page window slides.
                key(url, pageIndex) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // Example: width 1080, index 2 and shiftX -200 place page 1 at
                                // -1280, page 2 at -200 and page 3 at 880.
                                translationX =
                                    (pageIndex - indexState.intValue) * widthPx + shiftX.value
                                // Only the current page follows a vertical drag, and its
                                // neighbours stay level.
                                translationY =
                                    if (pageIndex == indexState.intValue) shiftY.value else 0f
                            }
                    ) {
                        // Only the current page may write zoomedState, so zoom reports from
                        // neighbours cannot switch the swipe predicate.
                        ZoomableImage(url, onClose) { zoomed ->
                            if (pageIndex == indexState.intValue) {
                                zoomedState.value = zoomed
                            }
                        }
                    }
                }
            }
        }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = LocalStatusTop.current)
            .padding(start = 16.dp, top = 8.dp, end = 16.dp)
            .graphicsLayer {
                // The bar slides with the content only during an end-of-list pull, and it
                // disappears whenever any vertical offset is non-zero.
                translationX = if (pulling) shiftX.value else 0f
                alpha = if (shiftY.value == 0f) 1f else 0f
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            Modifier.size(44.dp).clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.45f))
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Filled.Close, "关闭", Modifier.size(20.dp), tint = Color.White) }
        // Equal-weight spacers on both sides, plus a 44dp spacer that mirrors the close button,
        // keep the counter centred.
        Spacer(Modifier.weight(1f))
        // The counter is shown only when there is more than one image, and it displays the index
        // 1-based.
        if (urls.size > 1) {
            Text(
                "${indexState.intValue + 1} / ${urls.size}",
                Modifier
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color.White,
                fontSize = Fs.subheadline
            )
        }
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.size(44.dp))
    }
}

/** 全屏看图：从第 [start] 张开始，左右翻页、双指缩放，甩出或拖走即关闭 */
@Composable
internal fun ImageViewer(urls: List<String>, start: Int, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Example: with three urls, start 5 clamps to 2. With an empty list, lastIndex is -1, so maxOf
    // gives 0 and the range collapses to index 0.
    val index = remember { mutableIntStateOf(start.coerceIn(0, maxOf(urls.lastIndex, 0))) }
    val zoomed = remember { mutableStateOf(false) }
    val shiftX = remember { Animatable(0f) }
    val shiftY = remember { Animatable(0f) }
    // Dismissing the dialog calls onClose. Turning off the platform default width lets the content
    // fill the screen, and decorFitsSystemWindows = false lets it draw behind the system bars.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            ImageViewerContent(this, urls.lastIndex, shiftX, shiftY, scope, onClose, index, zoomed, urls)
        }
    }
}
