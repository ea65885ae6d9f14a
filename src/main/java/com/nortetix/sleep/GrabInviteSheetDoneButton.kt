/*
 * Renders a BarButton labeled 完成 whose click calls onClose.
 */
package com.nortetix.sleep

import androidx.compose.runtime.Composable

@Composable
fun GrabInviteSheetDoneButton(onClose: () -> Unit) {
    BarButton(
        "完成",
        onClick = { onClose() }
    )
}
