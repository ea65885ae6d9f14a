/*
 * Reports a dynamic with a reason via Dynamic.report on the IO dispatcher, raising busy for the
 * call and showing a success or error message afterward.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportDynamic(
    busy: MutableState<Boolean>,
    dynamicId: String,
    reason: String
) {
    busy.value = true
    val result = withContext(Dispatchers.IO) {
        runCatching {
            Api.get(
                "Dynamic.report",
                mapOf(
                    "dynamicid" to dynamicId,
                    "content" to reason
                )
            )
        }
    }
    result.onSuccess {
        AppState.show("举报成功，我们会尽快处理")
    }
    result.onFailure {
        // Uses a fixed text when the failure carries no message; busy is cleared in either case.
        AppState.show(it.message ?: "举报失败")
    }
    busy.value = false
}
