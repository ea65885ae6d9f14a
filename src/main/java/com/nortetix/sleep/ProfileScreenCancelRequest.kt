/*
 * Calls Login.cancelCancel, turning any thrown exception into a failed Result.
 */
package com.nortetix.sleep

import org.json.JSONArray

suspend fun ProfileScreenCancelRequest(): Result<JSONArray> {
    return runCatching { Api.get("Login.cancelCancel") }
}
