/*
 * Fetches the user's address list on the IO dispatcher and stores it in shared state.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 我的收货地址（User.getAddressList）；失败时保留原列表。 */
internal suspend fun loadAddressBook(rows: MutableState<List<AddressRow>>) {
    // The Result leaves the IO block, so rows is written after resuming on the caller's context.
    withContext(Dispatchers.IO) {
        runCatching {
            Api.get("User.getAddressList").jsonList().map {
                // Positional arguments, so this order must match AddressRow's constructor.
                AddressRow(str(it, "id"), str(it, "name"), str(it, "phone"), str(it, "province"), str(it, "city"),
                    str(it, "district"), str(it, "detail"), str(it, "is_default"))
            }
        }
    }.onSuccess { rows.value = it }
}

private suspend fun loadAddresses(rows: MutableState<List<AddressRow>>) = loadAddressBook(rows)
