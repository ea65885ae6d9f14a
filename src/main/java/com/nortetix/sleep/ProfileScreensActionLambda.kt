package com.nortetix.sleep

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the state holders, so each call sees their current values; lv stays as it was at
 * construction.
 */
class ProfileScreensActionLambda(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val tab: MutableState<Int>,
    private val lv: Boolean,
    private val ctx: android.content.Context,
    private val showAddr: MutableState<Boolean>,
    private val showPlog: MutableState<Boolean>
) : () -> Unit {
    // The action body lives in ProfileScreens.kt.
    override fun invoke() = runProfileAction(scope, tab, lv, ctx, showAddr, showPlog)
}
