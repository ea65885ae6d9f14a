/*
 * Wraps a forward-to-chat step as a no-argument function that sends card to conversation conv in a
 * coroutine on scope.
 */
package com.nortetix.sleep

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ForwardToChatSheetAction(
  private val scope: CoroutineScope,
  private val conv: ImConv,
  private val card: ShareCard,
  private val onDone: () -> Unit,
) : Function0<Unit> {
  override fun invoke() {
    scope.launch {
      val line = Im.sendCard(
          conv.id, card
      )
      // onDone runs after the result toast, whether the send succeeded or failed.
      AppState.show(if (line != null) "已转发" else "转发失败")
      onDone()
    }
  }
}
