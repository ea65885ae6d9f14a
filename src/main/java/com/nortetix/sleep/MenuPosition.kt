/*
 * Places a popup menu beside its anchor, horizontally at the anchor's left or right edge kept
 * inside side margins, and vertically below it, or above it when the space below runs out.
 */
package com.nortetix.sleep

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class MenuPosition(private val alignEnd: Boolean, private val gap: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // The floor at gap*2 keeps maxX at or above the lower bound, so coerceIn never receives an
        // empty range in a narrow window.
        val maxX = (windowSize.width - popupContentSize.width - gap * 2).coerceAtLeast(gap * 2)
        val x = (
            if (alignEnd) anchorBounds.right - popupContentSize.width
            else anchorBounds.left
        ).coerceIn(gap * 2, maxX)
        // Worked example with gap 8, window height 800, anchor bottom 700 and menu height 100: 708
        // + 100 > 768, so y becomes top - 108, clamped to at least 32.
        val below = anchorBounds.bottom + gap
        // Show above the anchor when the menu would not fit below it
        val y = if (below + popupContentSize.height > windowSize.height - gap * 4) {
            (anchorBounds.top - gap - popupContentSize.height).coerceAtLeast(gap * 4)
        } else below
        return IntOffset(x, y)
    }
}
