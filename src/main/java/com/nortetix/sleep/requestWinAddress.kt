package com.nortetix.sleep

import androidx.compose.runtime.MutableState
import org.json.JSONArray

internal fun requestWinAddress(
    recordId: String,
    detail: String,
    name: MutableState<String>,
    phone: MutableState<String>
): Result<JSONArray> =
    runCatching {
        // The address is sent as one string: name, phone, then detail, separated by spaces.
        Api.get(
            "Grab.setWinAddress",
            mapOf("recordid" to recordId, "address" to "${name.value} ${phone.value} $detail")
        )
    }
