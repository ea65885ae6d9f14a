/*
 * Renders one post of a lazy list through Pressable, with a single destructive delete menu item
 * that updates postsState, a ViewPostAction for the post, and DynamicsPostContent as the body.
 */
package com.nortetix.sleep

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class DynamicsItemContent(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val onPost: (String) -> Unit,
    private val postsState: MutableState<List<Post>>,
    private val shareState: MutableState<Post?>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Precondition: the item at index must be a Post, or the cast throws ClassCastException.
        val post = items[index] as Post
        // The delete action gets the shared scope and postsState, so it can change the list that
        // feeds items.
        Pressable(
            listOf(
                MenuItem("删除", Icons.Outlined.Delete, destructive = true, onClick = DeletePostAction(scope, post, postsState))
            ),
            ViewPostAction(onPost, post),
            { DynamicsPostContent(post, onPost, shareState).Content() }
        )
    }
}
