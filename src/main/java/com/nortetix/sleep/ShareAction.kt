/*
 * No-argument callback that writes its post into the shared share state.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState

class ShareAction(private val post: Post, private val share: MutableState<Post?>) : () -> Unit {
    override fun invoke() {
        share.value = post
    }
}
