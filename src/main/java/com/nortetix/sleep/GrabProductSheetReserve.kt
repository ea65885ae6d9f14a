/*
 * Reserves a product and reloads productState whether the request succeeds or fails. On failure,
 * it stores the error message, or a fallback text, in failMsgState.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun reserveGrabProduct(
    productId: String,
    onReserved: (JSONObject, GrabBoost) -> Unit,
    productState: MutableState<JSONObject?>,
    onClose: () -> Unit,
    failMsgState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    grabReserve(productId)
        .onSuccess { reserved ->
            loadGrabProduct(productId, productState, onClose)
            // The boost is read from productState after loadGrabProduct has run, and onReserved is
            // skipped when the reply has no object.
            if (reserved != null) onReserved(reserved, GrabBoost(productState.value?.optJSONObject("boost")))
        }
        .onFailure { e ->
            failMsgState.value = e.message ?: "网络不太好，请稍后再试"
            loadGrabProduct(productId, productState, onClose)
        }
    busyState.value = false
}
