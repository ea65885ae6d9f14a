/*
 * Suspends until the pager's animated scroll to the given page finishes.
 */
package com.nortetix.sleep

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPage(
    pager: PagerState,
    page: Int,
) {
    pager.animateScrollToPage(page)
}
