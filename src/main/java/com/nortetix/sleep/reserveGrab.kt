/*
 * Reserves product p by its id, yielding the response's first object or a failure.
 */
package com.nortetix.sleep

import org.json.JSONObject

internal fun reserveGrab(p: JSONObject): Result<JSONObject?> {
    return runCatching {
        Api.get(
            "Grab.reserve",
            mapOf("productid" to str(p, "id"))
        ).optJSONObject(0)
    }
}
