/*
 * Requests an SMS verification code for one mobile number and returns the reply JSON, or a failed
 * Result if signing or the call throws.
 */
package com.nortetix.sleep

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class GetCodeRequest(private val mobile: String) {
    suspend operator fun invoke(scope: CoroutineScope): Result<JSONObject> = runCatching {
        // Only the mobile number is signed, while the payload also carries country_code.
        val sign = Signer.sign(mapOf("mobile" to mobile))
        Api.payload("Login.getCode", mapOf("mobile" to mobile, "country_code" to "86", "sign" to sign))
    }
}
