/*
 * Wraps the WeChat SDK in a singleton: init registers the app once, and pay sends a PayReq built
 * from an order JSON and suspends until deliver passes in the result code. The single waiter slot
 * links them, so only one payment can wait at a time, and a newer pay replaces the older waiter.
 */
package com.nortetix.sleep

import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/** 微信支付封装：SDK 初始化 + 拉起支付（suspend 等待 App 内回调）。 */
object WechatPay {
    const val APP_ID = "YOUR_WECHAT_APP_ID"

    private var api: IWXAPI? = null
    private var waiter: ((Int) -> Unit)? = null

    fun init(context: Context) {
        // Repeat calls are ignored.
        if (api != null) return
        api = WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true).apply {
            registerApp(APP_ID)
        }
    }

    fun installed(): Boolean = api?.isWXAppInstalled == true

    fun handleIntent(intent: android.content.Intent, handler: IWXAPIEventHandler) {
        api?.handleIntent(intent, handler)
    }

    /** 支付回调结果转交给等待中的 pay() */
    fun deliver(code: Int) {
        // The waiter is cleared before it is invoked, so a duplicate delivery is dropped.
        val w = waiter
        waiter = null
        w?.invoke(code)
    }

    /** 拉起微信支付，返回回调的 errCode（未安装 / 拉起失败返回 -3） */
    suspend fun pay(order: JSONObject): Int = suspendCancellableCoroutine { cont ->
        val a = api
        // Without init or an installed WeChat, pay returns -3 at once.
        if (a == null || !a.isWXAppInstalled) {
            cont.resume(-3)
            return@suspendCancellableCoroutine
        }
        waiter = { code -> if (cont.isActive) cont.resume(code) }
        cont.invokeOnCancellation { waiter = null }
        val req = PayReq().apply {
            // A blank appid or package falls back to APP_ID or Sign=WXPay.
            appId = order.str("appid").ifBlank { APP_ID }
            partnerId = order.str("partnerid")
            prepayId = order.str("prepayid")
            packageValue = order.str("package").ifBlank { "Sign=WXPay" }
            nonceStr = order.str("noncestr")
            timeStamp = order.str("timestamp")
            sign = order.str("sign")
        }
        // When sendReq fails, the waiter is dropped and -3 is returned.
        if (!a.sendReq(req)) {
            waiter = null
            if (cont.isActive) cont.resume(-3)
        }
    }
}
