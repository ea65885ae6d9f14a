/*
 * No-argument callback that writes its post into the shared video state.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState

class VideoAction(private val post: Post, private val video: MutableState<Post?>) : () -> Unit {
    override fun invoke() {
        video.value = post
    }
}
