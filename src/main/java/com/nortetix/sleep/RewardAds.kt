/*
 * Plays a rewarded video through the GDT SDK and, only when the viewer earned the reward, asks the
 * server for a win-rate boost. boost finds the hosting activity, show starts the SDK on first use,
 * then suspends until the ad listener calls finish on close or error. The shared current field
 * blocks a second ad while one is loading or playing, and a failed or timed-out SDK start is
 * retried on the next call.
 */
package com.nortetix.sleep

import android.app.Activity
import android.content.Context
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * 激励视频广告。
 */
object RewardAds {
    // 优量汇应用与广告位。
    private const val APP_ID = "YOUR_GDT_APP_ID"
    private const val POS_ID = "YOUR_GDT_POS_ID"

    /**
     * Becomes true only after the SDK reports start success within the timeout; a failure leaves
     * it false, so the next call initializes and starts again.
     */
    private var started = false
    var current: RewardVideoAD? = null   // 正在加载或播放的广告；非空时不再发起新的

    private suspend fun ensureStarted(context: Context): Boolean {
        if (started) return true
        GDTAdSdk.initWithoutStart(context.applicationContext, APP_ID)
        // Waits at most 5000 ms; a timeout yields null, which the elvis turns into false.
        started = withTimeoutOrNull(5_000) {
            suspendCancellableCoroutine { cont ->
                GDTAdSdk.start(object : GDTAdSdk.OnStartListener {
                    // The isActive check stops a late callback from resuming a continuation the
                    // timeout has already cancelled.
                    override fun onStartSuccess() { if (cont.isActive) cont.resume(true) }
                    override fun onStartFailed(e: Exception) { if (cont.isActive) cont.resume(false) }
                })
            }
        } ?: false
        return started
    }

    private suspend fun show(activity: Activity): Boolean {
        if (current != null) return false
        AppState.show("广告加载中…")
        if (!ensureStarted(activity)) {
            AppState.show("广告暂时没有加载出来，稍后再试")
            return false
        }
        // Resumes with true only when onReward fired before onADClose; in every outcome finish
        // clears current so a later call can load a new ad.
        return suspendCancellableCoroutine { cont ->
            var rewarded = false
            val ad = RewardVideoAD(activity, POS_ID, object : RewardVideoADListener {
                // Shows the ad as soon as the video is cached, through the instance stored in
                // current.
                override fun onVideoCached() { current?.showAD(activity) }
                override fun onReward(map: MutableMap<String, Any>?) { rewarded = true }
                override fun onVideoComplete() {}
                override fun onADClose() { finish(cont, rewarded, if (rewarded) null else "要看完广告才能加胜率哦") }
                override fun onError(error: AdError?) { finish(cont, false, "广告暂时没有加载出来，稍后再试") }
                override fun onADExpose() {}
                override fun onADClick() {}
                override fun onADLoad() {}
                override fun onADShow() {}
            })
            current = ad
            ad.loadAD()
        }
    }

    /**
     * Clears current before resuming so the caller sees no ad in flight; the isActive check turns
     * a second callback, such as close after error, into a no-op.
     */
    private fun finish(cont: CancellableContinuation<Boolean>, ok: Boolean, tip: String?) {
        current = null
        tip?.let { AppState.show(it) }
        if (cont.isActive) cont.resume(ok)
    }

    /** 看完激励视频后请求提升胜率；Api 调用失败时返回 false。 */
    suspend fun boost(context: Context): Boolean {
        val activity = context.findActivity() ?: return false
        if (!show(activity)) return false
        // Runs the request on the IO dispatcher; any exception from Api.get counts as failure
        // instead of propagating.
        val ok = withContext(Dispatchers.IO) {
            runCatching { Api.get("Grab.adBoost") }.isSuccess
        }
        if (ok) AppState.show("胜率已提升")
        return ok
    }
}
