/*
 * Sends the address through requestWinAddress on the IO dispatcher. On success it shows a message,
 * then calls onDone and then onClose.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveGrabAddress(
    recordId: String,
    detail: String,
    name: MutableState<String>,
    phone: MutableState<String>,
    onDone: () -> Unit,
    onClose: () -> Unit,
    saving: MutableState<Boolean>
) {
    val result = withContext(Dispatchers.IO) { requestWinAddress(recordId, detail, name, phone) }
    result.onSuccess {
        AppState.show("地址已保存")
        onDone()
        onClose()
    }.onFailure { AppState.show("保存失败") }
    // Cleared only after the callbacks have run, on both outcomes.
    saving.value = false
}
