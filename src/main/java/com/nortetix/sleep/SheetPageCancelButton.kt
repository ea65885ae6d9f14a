/*
 * Shows a cancel bar button that calls the supplied close callback when tapped.
 */
package com.nortetix.sleep

import androidx.compose.runtime.Composable

internal class SheetPageCancelButton(private val onClose: () -> Unit) {
    val content: @Composable () -> Unit = {
        BarButton("取消", color = Jy.text, onClick = { onClose() })
    }
}
