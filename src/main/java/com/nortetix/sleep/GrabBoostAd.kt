/*
 * Awaits RewardAds.boost, calls onChanged only when it returns true, then sets adBusy back to
 * false.
 */
package com.nortetix.sleep

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun grabBoostAd(
    context: Context,
    onChanged: () -> Unit,
    adBusy: MutableState<Boolean>
) {
    if (RewardAds.boost(context)) onChanged()
    adBusy.value = false
}
