package com.nortetix.sleep

import androidx.test.core.app.ApplicationProvider
import com.nortetix.backend.Backend

/**
 * The backend stand-in, started once per test JVM before Api is first touched, and sign-in through the
 * app's Session as AppState.onLogin stores it. Seeded users: 13800000001..05, password 123456.
 */
object TestBackend {
    val url: String by lazy { Backend.start() }

    fun init() { url; Session.init(ApplicationProvider.getApplicationContext()) }

    fun login(mobile: String = "13800000001", pass: String = "123456"): AppUser {
        init()
        val d = Api.get("Login.userLogin", mapOf("user_login" to mobile, "user_pass" to pass, "source" to "android", "country_code" to "86")).getJSONObject(0)
        Session.uid = d.str("id"); Session.token = d.str("token"); Session.saveUser(d.toString())
        return AppUser.from(d)
    }

    /** Login.getCode → Login.userReg → Login.userLogin, as the register sheet runs them. */
    fun register(mobile: String, inviter: String = ""): AppUser {
        init(); Session.clear()
        val code = Api.payload("Login.getCode", mapOf("mobile" to mobile, "country_code" to "86", "sign" to "")).str("verificationcode")
        Api.get("Login.userReg", mapOf("user_login" to mobile, "user_pass" to "123456", "user_pass2" to "123456", "code" to code,
            "source" to "android", "country_code" to "86", "inviter" to inviter))
        return login(mobile)
    }
}
