/*
 * Shows the comment total as a single padded header text inside a lazy list.
 */
package com.nortetix.sleep

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class PostDetailCommentCount(private val total: MutableIntState) {
    @Composable
    fun Item(itemScope: LazyItemScope) {
        // intValue is read during composition, so any change to the MutableIntState recomposes
        // this header with the new count.
        Text("评论 ${total.intValue}", Modifier.padding(horizontal = 16.dp), color = Jy.text, fontSize = Fs.headline, fontWeight = FontWeight.SemiBold)
    }
}
