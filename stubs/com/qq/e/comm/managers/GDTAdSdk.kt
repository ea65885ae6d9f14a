// Stand-in for the GDT (优量汇) ad SDK's start-up (com.qq.e, not served on Maven Central; an ad
// service is not rebuilt): starting succeeds once the SDK has been initialised with an app id.
package com.qq.e.comm.managers

import android.content.Context

object GDTAdSdk {
    interface OnStartListener {
        fun onStartSuccess()
        fun onStartFailed(e: Exception)
    }

    private var appId: String? = null

    @JvmStatic fun initWithoutStart(context: Context, appId: String) { this.appId = appId }

    @JvmStatic fun start(listener: OnStartListener) {
        if (appId.isNullOrBlank()) listener.onStartFailed(IllegalStateException("GDTAdSdk not initialised"))
        else listener.onStartSuccess()
    }
}
