/*
 * Jumps the pager to a page without animation, suspending until done.
 */
package com.nortetix.sleep

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollPagerToPage(pager: PagerState, page: Int) = pager.scrollToPage(page)
