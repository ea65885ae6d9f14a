/*
 * Keeps one shared lazy-list item lambda that draws LoadingRow.
 */
package com.nortetix.sleep

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object LoadingRowItem {
    @JvmField
    val instance: @Composable LazyItemScope.() -> Unit = { LoadingRow() }
}
