/*
 * Forwards onClose to BarButton with the text 关闭 and fixed arguments.
 */
package com.nortetix.sleep

import androidx.compose.runtime.Composable

@Composable
internal fun CloseButton(onClose: () -> Unit) =
    BarButton("关闭", false, false, Jy.text, onClose)
