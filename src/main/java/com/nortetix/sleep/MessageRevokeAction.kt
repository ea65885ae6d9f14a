/*
 * Revokes a message in the background; on success the line stays in the list with its kind set to
 * revoked.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 撤回一条消息：成功则就地把该消息标为 revoked；失败则提示。
class MessageRevokeAction(
    private val scope: CoroutineScope,
    private val m: ImLine,
    private val messages: MutableState<List<ImLine>>,
) : () -> Unit {
    override fun invoke() { scope.launch { val ok = Im.revoke(m.id)
        // copy keeps the other fields. The failure text says the revoke time may have passed.
        if (ok) { messages.value = messages.value.map { if (it.id == m.id) it.copy(kind = "revoked") else it }; AppState.show("已撤回") }
        else AppState.show("撤回失败（可能已超时）") } }
}
