package com.nortetix.sleep

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 69 (WeChat half): with WeChat not installed the real SDK leaves the order unpaid. */
@RunWith(RobolectricTestRunner::class)
class WechatPayTest {
    @Test fun payAnswersNotPaidWithoutWechat() = runBlocking {
        WechatPay.init(ApplicationProvider.getApplicationContext())
        val order = JSONObject().put("partnerid", "1").put("prepayid", "wx1").put("noncestr", "n")
            .put("timestamp", "1").put("sign", "s")
        assertEquals(-3, WechatPay.pay(order))
    }
}
