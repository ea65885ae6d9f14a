/*
 * When a boost ad succeeds, raises curRate by the ad step, capped at boost.cap, and uses up one
 * adLeft.
 */
package com.nortetix.sleep

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.math.min

suspend fun grabRedPacketAdReward(
    context: Context,
    boost: GrabBoost,
    curRate: MutableState<Int>,
    adLeft: MutableState<Int>,
    adBusy: MutableState<Boolean>
) {
    if (RewardAds.boost(context)) {
        val step = boost.cfg("ad", "5").toIntOrNull() ?: 5
        // For example, rate 98 with step 5 and cap 100 gives 100.
        curRate.value = min(boost.cap, curRate.value + step)
        adLeft.value = adLeft.value - 1
    }
    adBusy.value = false
}
