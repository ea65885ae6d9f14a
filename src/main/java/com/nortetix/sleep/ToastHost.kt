/*
 * Draws the pending AppState message over the caller's box. A message-keyed effect clears it after
 * the delay, but only if it has not been replaced.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** 居中显示 AppState.show 的提示，约 2 秒后清除。 */
@Composable
fun ToastHost(box: BoxScope) {
    // Nothing is drawn while no message is pending.
    val msg = AppState.toast ?: return
    LaunchedEffect(msg) {
        delay(2000)
        // The equality check keeps a newer message from being cleared early. Because the effect is
        // keyed on the text, the same text shown twice in a row keeps the first timer.
        if (AppState.toast == msg) AppState.toast = null
    }
    with(box) {
        Text(msg, Modifier.align(Alignment.Center).padding(horizontal = 40.dp).clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.75f)).padding(horizontal = 16.dp, vertical = 10.dp),
            color = Color.White, fontSize = Fs.subheadline, textAlign = TextAlign.Center)
    }
}
