/*
 * Acts as the WeChat OpenSDK event handler: it passes each launching or new intent to
 * WechatPay.handleIntent and closes on any response without reading it.
 */
package jy.bolefw.cn.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.nortetix.sleep.WechatPay
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity: Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WechatPay.init(this)
        WechatPay.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at this newer intent instead of the one that created the
        // activity.
        setIntent(intent)
        WechatPay.handleIntent(intent, this)
    }

    override fun onResp(resp: BaseResp) {
        finish()
    }

    override fun onReq(req: BaseReq) {}
}
