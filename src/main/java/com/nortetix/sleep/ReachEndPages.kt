package com.nortetix.sleep

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

/** 滑到末尾：委托给 videoScreenReachEnd。 */
suspend fun reachEndPages(
  type: Int,
  recPager: PagerState,
  dramaPager: PagerState,
  refreshingDelegate: MutableState<Boolean>,
  recDelegate: MutableState<List<SleepClip>>,
  dramaDelegate: MutableState<List<SleepClip>>,
  pages: IntArray,
) {
  // The callee takes the pagers first and pages and type last; keep this order when editing.
  videoScreenReachEnd(recPager, dramaPager, refreshingDelegate, recDelegate, dramaDelegate, pages, type)
}
