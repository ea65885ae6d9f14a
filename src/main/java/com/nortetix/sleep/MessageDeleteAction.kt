/*
 * Deletes a message on the server within scope, then removes it locally, refreshes Im and shows a
 * toast.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 删除一条消息：调后端删除→从列表过滤掉→刷新→提示。
class MessageDeleteAction(
    private val scope: CoroutineScope,
    private val m: ImLine,
    private val messages: MutableState<List<ImLine>>,
) : () -> Unit {
    override fun invoke() { scope.launch { val ok = Im.deleteMessage(m.id)
            // Filtering by id removes every local line with that id; on failure the list stays
            // unchanged.
            if (ok) { messages.value = messages.value.filter { it.id != m.id }; Im.refresh(); AppState.show("已删除") } else AppState.show("删除失败") }
    }
}
