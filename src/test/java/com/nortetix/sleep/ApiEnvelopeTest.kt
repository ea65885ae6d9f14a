package com.nortetix.sleep

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Api's envelope rules against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiEnvelopeTest {
    @Test fun envelopeRules() {
        TestBackend.login()
        assertEquals(Session.uid, Api.get("User.getBaseInfo").getJSONObject(0).str("id"))
        Session.token = "expired"
        assertEquals("登录状态已失效，请重新登录", assertThrows(ApiException::class.java) { Api.get("User.getBaseInfo") }.message)
        // POST params travel in the form body; a non-zero code surfaces its msg
        assertEquals("该手机号已注册，请直接登录", assertThrows(ApiException::class.java) {
            Api.post("Login.userReg", mapOf("user_login" to "13800000002"))
        }.message)
        assertEquals("接口不存在：T.none", assertThrows(ApiException::class.java) { Api.get("T.none") }.message)
        assertEquals(Api.HOST + "/img/a.png", Api.abs("img/a.png"))
    }
}
