/*
 * Shows a bar button that calls onClose when tapped.
 */
package com.nortetix.sleep

import androidx.compose.runtime.Composable

@Composable
internal fun GrabAddressCancelButton(onClose: () -> Unit) {
    BarButton("取消", onClick = { onClose() })
}
