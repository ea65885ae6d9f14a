/*
 * Handles WeChat OpenSDK payment callbacks by passing each launching or new intent to
 * WechatPay.handleIntent, then forwards the response's errCode to WechatPay.deliver before
 * closing.
 */
package jy.bolefw.cn.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.nortetix.sleep.WechatPay
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXPayEntryActivity: Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WechatPay.init(this)
        WechatPay.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        WechatPay.handleIntent(intent, this)
    }

    override fun onResp(resp: BaseResp) {
        // Only the numeric errCode is forwarded and the rest of the response is dropped; finish()
        // runs only after deliver returns.
        WechatPay.deliver(resp.errCode)
        finish()
    }

    override fun onReq(req: BaseReq) {}
}
