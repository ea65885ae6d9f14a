package com.nortetix.sleep

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the state holders, so each call sees their current values; loggedIn stays as it was at
 * construction.
 */
class ProfileScreensActionLambda(
    private val scope: CoroutineScope,
    private val tab: MutableState<Int>,
    private val loggedIn: Boolean,
    private val ctx: Context,
    private val showAddr: MutableState<Boolean>,
    private val showPlog: MutableState<Boolean>
) : () -> Unit {
    // The action body lives in ProfileScreens.kt.
    override fun invoke() = runProfileAction(scope, tab, loggedIn, ctx, showAddr, showPlog)
}
