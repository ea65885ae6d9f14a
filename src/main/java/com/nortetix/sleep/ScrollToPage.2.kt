package com.nortetix.sleep

import androidx.compose.foundation.pager.PagerState

/**
 * Suspends until the animated scroll to page p finishes or is cancelled.
 */
private suspend fun scrollToPage(feeds: PagerState, p: Int) {
    feeds.animateScrollToPage(p)
}
