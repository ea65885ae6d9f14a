/*
 * Asks the server to dissolve a channel off the main thread. On success it hides the channel
 * locally, shows a notice and calls back. On failure it shows the error.
 */
package com.nortetix.sleep

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 解散频道
suspend fun dissolveChannel(channelId:String, onDissolved:()->Unit) {
    withContext(Dispatchers.IO) {
        runCatching { Api.get("Radio.dissolveChannel", mapOf("channel_id" to channelId)) }
    }
        .onSuccess {
            // This runs on the caller's dispatcher, because onSuccess is chained after withContext
            // returns.
            Session.hideChannel(channelId)   // 本地隐藏该频道
            AppState.show("频道已解散")
            onDissolved()
        }
        .onFailure { AppState.show(it.message ?: "解散失败") }
}
