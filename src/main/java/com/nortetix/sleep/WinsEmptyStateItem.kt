/*
 * Holds one shared lazy-list item lambda that shows the empty state for the win records list, with
 * a trophy icon.
 */
package com.nortetix.sleep

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.runtime.Composable

internal object WinsEmptyStateItem {
    @JvmField
    val instance: @Composable LazyItemScope.() -> Unit = {
        EmptyState("还没有领取记录", icon = Icons.Outlined.EmojiEvents)
    }
}
