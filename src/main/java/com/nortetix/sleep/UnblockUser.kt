/*
 * Sends the setBlack request for uid on the IO dispatcher. It then removes uid from the local
 * Blocklist and from the working set, and shows a notice.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun unblockUser(
    uid: String,
    working: MutableState<Set<String>>,
) {
    withContext(Dispatchers.IO) {
        setBlackRequest(uid)
    }
    Blocklist.remove(uid)
    working.value = working.value - uid
    AppState.show("已解除拉黑")
}
