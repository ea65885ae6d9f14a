/*
 * Runs the reservation on the IO dispatcher. A returned record goes to grabSectionReserved;
 * otherwise section info is reloaded.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun reserveGrabAndRefresh(
    p: JSONObject,
    boost: GrabBoost,
    scope: CoroutineScope,
    packet: MutableState<Pair<JSONObject, GrabBoost>?>,
    info: MutableState<JSONObject?>,
    failMsg: MutableState<String>,
    busy: MutableState<Boolean>
) {
    val result = withContext(Dispatchers.IO) { reserveGrab(p) }
    result.onSuccess { data ->
        if (data != null) grabSectionReserved(scope, packet, info, data, boost) else grabSectionLoad(info)
    }.onFailure {
        // With no exception message, a fixed fallback text is shown.
        failMsg.value = it.message ?: "网络不太好，请稍后再试"
        grabSectionLoad(info)
    }
    // Cleared after every outcome: success, null record or failure.
    busy.value = false
}
