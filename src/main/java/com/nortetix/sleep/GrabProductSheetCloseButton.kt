/*
 * Renders a BarButton labeled 关闭 whose click calls onClose.
 */
package com.nortetix.sleep

import androidx.compose.runtime.Composable

@Composable
fun GrabProductSheetCloseButton(onClose: () -> Unit) {
    BarButton("关闭", onClick = { onClose() })
}
