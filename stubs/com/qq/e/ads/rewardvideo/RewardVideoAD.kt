// Stand-in for the GDT (优量汇) reward video ad (com.qq.e, not served on Maven Central; an ad
// service is not rebuilt). It shows no video: loading reports the ad loaded and cached, and
// showing reports it shown, exposed, rewarded, played to the end and closed, in that order.
package com.qq.e.ads.rewardvideo

import android.app.Activity
import android.content.Context
import com.qq.e.comm.util.AdError
import java.util.UUID

interface RewardVideoADListener {
    fun onADLoad()
    fun onVideoCached()
    fun onADShow()
    fun onADExpose()
    fun onReward(map: MutableMap<String, Any>?)
    fun onADClick()
    fun onVideoComplete()
    fun onADClose()
    fun onError(error: AdError?)
}

class RewardVideoAD(context: Context, posId: String, private val listener: RewardVideoADListener) {
    private var loaded = false

    fun loadAD() {
        loaded = true
        listener.onADLoad()
        listener.onVideoCached()
    }

    fun showAD(activity: Activity) {
        if (!loaded) return listener.onError(AdError())
        loaded = false
        listener.onADShow()
        listener.onADExpose()
        listener.onReward(mutableMapOf("transId" to UUID.randomUUID().toString()))
        listener.onVideoComplete()
        listener.onADClose()
    }
}
