/*
 * Action that, when invoked, puts its post into the share state.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState

internal class SharePostAction(
    private val post: Post,
    private val share: MutableState<Post?>
) : () -> Unit {
    override fun invoke() { share.value = post }
}
