/*
 * Saves the address editor's fields on the IO dispatcher, then reports the outcome on the caller's
 * context. On success it shows a notice and calls onSaved before onClose. On failure it only shows
 * a notice, and the editor callbacks are not called.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitAddressEditor(
    name: MutableState<String>,
    phone: MutableState<String>,
    region: MutableState<String>,
    detail: MutableState<String>,
    item: AddressRow?,
    onSaved: () -> Unit,
    onClose: () -> Unit,
    saving: MutableState<Boolean>
) {
    // The whole region goes into "province"; city and district are sent empty.
    val params = mapOf(
        "name" to name.value,
        "phone" to phone.value,
        "province" to region.value,
        "city" to "",
        "district" to "",
        "detail" to detail.value
    )
    // A null item makes this an add, and otherwise it updates item's address.
    val result = withContext(Dispatchers.IO) { saveAddressRequest(item, params) }
    result.onSuccess {
        AppState.show("已保存")
        onSaved()
        onClose()
    }
    result.onFailure {
        AppState.show("保存失败")
    }
    // This runs after either outcome, so the saving flag is cleared whether or not the save
    // worked.
    saving.value = false
}
