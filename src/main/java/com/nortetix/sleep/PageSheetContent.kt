/*
 * Wraps a composable lambda so that invoking this object renders that content.
 */
package com.nortetix.sleep

import androidx.compose.runtime.Composable

class PageSheetContent(private val content: @Composable () -> Unit) {
    @Composable
    operator fun invoke() {
        content()
    }
}
