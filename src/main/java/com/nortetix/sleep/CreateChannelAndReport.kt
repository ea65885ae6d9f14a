/*
 * Creates a channel on the IO dispatcher, clears the creating flag, and then reports the result;
 * on success it closes the sheet before notifying the caller.
 */
package com.nortetix.sleep

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createChannelAndReport(
    context: Context,
    name: String,
    cover: MutableState<Uri?>,
    intro: MutableState<String>,
    creating: MutableState<Boolean>,
    onCreated: () -> Unit,
    onClose: () -> Unit,
) {
    val id = withContext(Dispatchers.IO) {
        createChannelId(context, name, cover, intro)
    }
    // The flag is cleared before branching, so the sheet leaves its creating state whether
    // creation succeeds or fails.
    setCreateChannelSheetCreating(creating, false)
    // A blank id or "0" counts as failure, and createChannelId returns an empty string on any
    // error.
    if (id.isNotBlank() && id != "0") {
        AppState.show("创建成功")
        onClose()
        onCreated()
    } else {
        AppState.show("创建失败")
    }
}
