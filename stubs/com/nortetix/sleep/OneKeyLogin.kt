// Stand-in for the carrier one-tap sign-in SDK behind OneKeyLogin (no carrier SDK is named in the
// code; a sign-in service is not rebuilt). It reads this device's number from the system property
// `onekey.mobile` (default 13800000000) and answers it as the token, which the backend's
// Login.oneKeyLogin turns into that number's account; a blank number means no SIM to sign in with.
package com.nortetix.sleep

import android.app.Activity

object OneKeyLogin {
    sealed class Outcome {
        object Cancelled : Outcome()
        data class Unavailable(val message: String) : Outcome()
        data class Token(val token: String) : Outcome()
    }

    suspend fun start(act: Activity): Outcome {
        val mobile = System.getProperty("onekey.mobile", "13800000000").trim()
        if (mobile.isEmpty()) return Outcome.Unavailable("未检测到本机号码，请用密码登录")
        return Outcome.Token(mobile)
    }

    /** Closes the carrier's sign-in page; this stand-in shows none. */
    fun close() {}
}
