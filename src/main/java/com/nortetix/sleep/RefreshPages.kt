/*
 * Forwards its arguments to videoScreenRefresh, moving type from first to last place.
 */
package com.nortetix.sleep

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

/** 刷新当前 tab：委托给 videoScreenRefresh。 */
suspend fun refreshPages(
  type: Int,
  recPager: PagerState,
  dramaPager: PagerState,
  refreshing: MutableState<Boolean>,
  rec: MutableState<List<SleepClip>>,
  drama: MutableState<List<SleepClip>>,
  pages: IntArray,
) {
  // The state objects are passed as references, so the callee can update them.
  videoScreenRefresh(recPager, dramaPager, refreshing, rec, drama, pages, type)
}
