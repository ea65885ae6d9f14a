/*
 * Callback that pairs its post with the given index and stores the pair in viewer.
 */
package com.nortetix.sleep

import androidx.compose.runtime.MutableState

class ViewerAction(private val post: Post, private val viewer: MutableState<Pair<Post, Int>?>) : (Int) -> Unit {
    override fun invoke(it: Int) {
        viewer.value = post to it
    }
}
