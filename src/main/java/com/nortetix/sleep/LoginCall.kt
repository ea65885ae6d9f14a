/*
 * Runs the password login with whatever the account and password states hold when invoked, and
 * returns any thrown exception as a failed Result.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class LoginCall(
    private val account: MutableState<String>,
    private val password: MutableState<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Unit> = runCatching {
        login(account.value, password.value)
    }
}
