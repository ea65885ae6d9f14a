/*
 * Renders the Notify at a lazy-list index as a NotifyRow, with open and delete callbacks that
 * capture that item, so the caller gets it back.
 */
package com.nortetix.sleep

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ActivityBodyRowContent(
        val items: List<Notify>,
        val onOpen: (Notify) -> Unit,
        val onDelete: (Notify) -> Unit,
) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            val notify = items[index]
            NotifyRow(notify, { onOpen(notify) }) { onDelete(notify) }
        }
    }
