/*
 * Cancel bar button in secondary text color that just calls onClose.
 */
package com.nortetix.sleep

import androidx.compose.runtime.Composable

@Composable
internal fun AddressEditorCancel(onClose: () -> Unit) {
    BarButton("取消", color = Jy.text2, onClick = { onClose() })
}
