/*
 * Copies the given text and records it in copied. Unshared text first tries for a reward; if one
 * is granted, a notice shows and the grab info reloads.
 */
package com.nortetix.sleep

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun copyGrabText(
    shared: Boolean,
    context: Context,
    text: String,
    copied: MutableState<String>,
    info: MutableState<JSONObject?>,
    busy: MutableState<Boolean>
) {
    // Shared text skips the reward call, so rewarded is false and GrabShare copies it.
    val rewarded = if (shared) false else grabCopyReward(context, text)
    if (!rewarded) GrabShare.copy(context, text)
    copied.value = text
    if (rewarded) {
        AppState.show("文案已复制，今日机会 +1")
        reloadGrabInfo(info)
    }
    busy.value = false
}
