/*
 * Renders the ImConv at a lazy-list index inside a SwipeDeleteRow; opening it passes the
 * conversation id and name to onChat.
 */
package com.nortetix.sleep

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatBodyRowContent(
        val items: List<ImConv>,
        val onChat: (String, String) -> Unit,
) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            val conv = items[index]
            // The wrapper and the inner row both delete through the same conversation id.
            SwipeDeleteRow({ Im.deleteConversation(conv.id) }) {
                ConversationRow(
                    conv,
                    { onChat(conv.id, conv.name) },
                    { Im.deleteConversation(conv.id) },
                )
            }
        }
    }
