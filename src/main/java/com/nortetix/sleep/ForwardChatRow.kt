/*
 * Renders one conversation row of a lazy list and, on tap, forwards the card to that conversation.
 * The instance holds the whole conversation list together with the scope, card and completion
 * callback it shares with every row. invoke is called per item and picks its conversation by
 * index. The tap action is built from those shared values plus the picked conversation.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// 转发到聊天面板里单个会话行的列表项内容,点击后把卡片转发到该会话。
class ForwardChatRow(
    private val items: List<ImConv>,
    private val scope: CoroutineScope,
    private val card: ShareCard,
    private val onDone: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, idx: Int) {
        // Throws IndexOutOfBoundsException if idx is outside items, so the list's item count must
        // equal items.size.
        val c = items[idx]
        // Keyed on all four inputs, so the same action instance survives recompositions and is
        // rebuilt only when one of them changes.
        val onClick = remember(scope, c, card, onDone) {
            ForwardToChatSheetAction(
                scope = scope,
                conv = c,
                card = card,
                onDone = onDone,
            )
        }
        // clip comes before background and clickable so both the fill and the press ripple follow
        // the rounded corners, and padding last keeps the inset inside the tappable area.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(Jy.card)
                .clickable(onClick = onClick)
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(c.face, 42)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the name all leftover width, pushing the send icon to the row's
            // end.
            Text(c.name, color = Jy.text, fontSize = Fs.subheadline, modifier = Modifier.weight(1f))
            Icon(Icons.AutoMirrored.Outlined.Send, null, tint = Jy.faint, modifier = Modifier.size(18.dp))
        }
    }
}
