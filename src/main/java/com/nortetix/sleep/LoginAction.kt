/*
 * Packs the one-key login inputs into a () -> Unit object, so each invocation starts a fresh
 * attempt in the captured scope and returns without waiting for it.
 */
package com.nortetix.sleep

import android.app.Activity

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private class LoginAction(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val banAppeal: MutableState<Boolean>,
    private val onDone: () -> Unit,
    private val oneKeyLoading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = startOneKeyLogin(activity, scope, banAppeal, onDone, oneKeyLoading)
}
