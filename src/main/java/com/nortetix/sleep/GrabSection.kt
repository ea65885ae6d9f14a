/*
 * Suspend helpers behind the participation page's data. Each one runs its request on
 * Dispatchers.IO inside runCatching, then on the caller's context writes the result into a
 * MutableState it was given or calls a callback, and reports failures through AppState.
 * grabSectionReserved is a plain function that turns a reservation result into red-packet state
 * and a reload.
 */
package com.nortetix.sleep

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 会员参与区首页信息（预约机会、胜率 boost、商品、任务）；失败时保留原信息并提示。 */
suspend fun grabSectionLoad(info: MutableState<JSONObject?>) {
    // optJSONObject(0) gives null for an empty response, and a null result leaves the previous
    // info in place. A failure also keeps the old info.
    withContext(Dispatchers.IO) { runCatching { Api.get("Grab.getSection").optJSONObject(0) } }
        .onSuccess { if (it != null) info.value = it }
        .onFailure { AppState.show(it.message ?: "网络不太好，请稍后再试") }
}

/** 预约成功：弹出红包（优先用返回里的 boost），并在 scope 中刷新首页。 */
fun grabSectionReserved(
    scope: CoroutineScope,
    packet: MutableState<Pair<JSONObject, GrabBoost>?>,
    info: MutableState<JSONObject?>,
    data: JSONObject,
    boost: GrabBoost
) {
    // The boost object inside the returned data wins over the caller's boost when it is present.
    packet.value = data to (data.optJSONObject("boost")?.let { GrabBoost(it) } ?: boost)
    scope.launch { grabSectionLoad(info) }
}

/** 单个商品（含 boost）；商品不存在则关闭弹层。 */
suspend fun loadGrabProduct(productId: String, productState: MutableState<JSONObject?>, onClose: () -> Unit) {
    // A missing product closes the sheet. On failure the sheet closes only if nothing was loaded
    // before, so a failed reload keeps the product on screen.
    withContext(Dispatchers.IO) { runCatching { Api.get("Grab.getProduct", mapOf("productid" to productId)).optJSONObject(0) } }
        .onSuccess { if (it == null) onClose() else productState.value = it }
        .onFailure { AppState.show(it.message ?: "网络不太好，请稍后再试"); if (productState.value == null) onClose() }
}

/** 领取每日复制奖励，领到则复制文案并返回 true；今日已领或请求失败返回 false（由调用方复制）。 */
suspend fun grabCopyReward(context: Context, text: String): Boolean {
    val granted = withContext(Dispatchers.IO) {
        // Any exception, or any "granted" value other than "1", counts as not granted. In that
        // case nothing is copied here.
        runCatching { Api.get("Grab.copyReward").optJSONObject(0)?.str("granted") == "1" }.getOrDefault(false)
    }
    if (granted) GrabShare.copy(context, text)
    return granted
}
