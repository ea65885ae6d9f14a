/*
 * Forwards to videoScreenReload, moving type from first to last argument.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState

/** 重新加载：委托给 videoScreenReload。 */
suspend fun reloadPages(
  type: Int,
  pages: IntArray,
  rec: MutableState<List<SleepClip>>,
  drama: MutableState<List<SleepClip>>,
) {
  videoScreenReload(pages, rec, drama, type)
}
