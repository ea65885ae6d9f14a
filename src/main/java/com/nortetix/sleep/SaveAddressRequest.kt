/*
 * Adds an address when row is null and otherwise updates the address with row's id, turning any
 * thrown exception into a failed Result.
 */
package com.nortetix.sleep

import org.json.JSONArray

fun saveAddressRequest(row: AddressRow?, params: Map<String, String>): Result<JSONArray> = runCatching {
    if (row == null) {
        Api.get("User.addAddress", params)
    } else {
        Api.get("User.updateAddress", params + ("id" to row.id))
    }
}
