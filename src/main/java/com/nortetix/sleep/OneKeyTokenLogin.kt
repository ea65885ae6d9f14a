/*
 * Turns the token from a one-key outcome into a login call and wraps any exception in a Result.
 */
package com.nortetix.sleep

import kotlinx.coroutines.CoroutineScope

internal class OneKeyTokenLogin(
    private val outcome: OneKeyLogin.Outcome.Token,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Unit> = runCatching {
        oneKeyLogin(outcome.token)
    }
}
