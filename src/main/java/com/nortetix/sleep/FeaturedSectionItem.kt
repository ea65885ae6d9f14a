/*
 * Draws one fixed-size featured card for the comment at index i of items, and tapping the card
 * hands that comment to onOpen. The header shows a small spinner only while opening equals the
 * comment's dynamicId, so the caller marks which card is loading by setting opening.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 精选区的矩形紧凑卡：固定 220dp 宽 ×92dp 高，
 * 显示头像、昵称与正文。
 */
internal class FeaturedSectionItem(
  private val items: List<PostComment>,
  private val onOpen: (PostComment) -> Unit,
  private val opening: String?,
) {
  /**
   * i must be a valid index into items, or items[i] throws IndexOutOfBoundsException.
   */
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    i: Int,
  ) {
    val comment: PostComment = items[i]
    // Modifier order matters here. clip comes before background so the fill follows the 14dp
    // corners. clickable comes before padding so the whole 220×92 card takes taps, including its
    // 12dp inset.
    Column(
        modifier = Modifier
            .width(220.dp)
            .height(92.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Jy.cardSoft)
            .clickable(onClick = { onOpen(comment) })
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部一行：头像 + 昵称（小字号，单行）
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(comment.avatar, 28)
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the nickname the width left over in the row, which keeps the
            // spinner at the right edge.
            Text(
                comment.nickname,
                color = Jy.text,
                fontSize = Fs.caption,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )
            // This is plain string equality, so when opening is null no spinner shows unless
            // dynamicId is null as well.
            if (opening == comment.dynamicId) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = Jy.primarySoft,
                    strokeWidth = 2.dp
                )
            }
        }
        // 主体：正文（最多 2 行）
        Text(
            comment.content,
            color = Jy.text2,
            fontSize = Fs.caption,
            maxLines = 2
        )
    }
  }
}
