/*
 * Renders one community post as a Compose column: an author row, optional body text, either a
 * video cover or an image grid, a topic tag, and a like, comment and share row. Every action is a
 * lambda passed in by the caller. The row only decides which parts to show and which index or
 * label to pass back. The one exception is the like button, which checks AppState.loggedIn and
 * calls onLogin when the user is signed out.
 */
package com.nortetix.sleep

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 一条动态：作者行（头像/昵称/时间·城市）、正文、图片九宫格或视频封面、话题、赞/评论/分享。
 * compact 时最多显示一行三张图、正文四行；showLive 控制时间·城市行；未登录点赞走 onLogin。
 */
@Composable
fun DynamicRow(
    post: Post, onLike: () -> Unit, onClick: () -> Unit = {}, onImage: (Int) -> Unit = {},
    onUser: () -> Unit = {}, onLogin: () -> Unit = {}, onVideo: () -> Unit = {}, onShare: () -> Unit = {},
    onMore: (() -> Unit)? = null, onReport: (() -> Unit)? = null, onTag: ((String) -> Unit)? = null,
    comment: Boolean = true, compact: Boolean = true, showLive: Boolean = true,
) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A tap on the avatar calls onUser and is separate from the click on the whole row.
            Box(Modifier.clickable(onClick = onUser)) { Avatar(post.avatar, 40) }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(post.nickname, color = Jy.text, fontSize = Fs.subheadline, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // Joins only the non-blank parts: a time with an empty city shows just the time,
                // and two blanks show no line.
                val meta = listOf(post.datetime, post.city).filter { it.isNotBlank() }.joinToString(" · ")
                if (showLive && meta.isNotEmpty()) Text(meta, color = Jy.faint, fontSize = Fs.caption, maxLines = 1)
            }
            // Report and more appear only when their lambdas are given.
            onReport?.let { Text("举报", Modifier.clickable(onClick = it).padding(6.dp), color = Jy.faint, fontSize = Fs.caption) }
            onMore?.let { Icon(Icons.Filled.MoreHoriz, "更多", Modifier.size(22.dp).clickable(onClick = it), tint = Jy.faint) }
        }
        if (post.title.isNotBlank()) Text(post.title, color = Jy.text, fontSize = Fs.callout, maxLines = if (compact) 4 else Int.MAX_VALUE)
        // A video post shows only its cover, and its thumbs are skipped. Otherwise compact mode
        // shows at most one row of three images and full mode up to nine, in rows of three.
        if (post.isVideo) Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clickable(onClick = onVideo), contentAlignment = Alignment.Center) {
            RemoteImage(post.cover, Modifier.fillMaxSize(), 12.dp)
            Icon(Icons.Filled.PlayCircle, "播放", Modifier.size(48.dp), tint = Color.White.copy(alpha = 0.85f))
        } else post.thumbs.take(if (compact) 3 else 9).chunked(3).forEachIndexed { r, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The index passed back is the image's position in thumbs: the third image of the
                // second row gives 1 * 3 + 2 = 5.
                row.forEachIndexed { c, url ->
                    RemoteImage(url, Modifier.weight(1f).aspectRatio(1f).clickable { onImage(r * 3 + c) }, 8.dp)
                }
                // Pads a short last row with weighted spacers so each image keeps a third of the
                // width. A row of two images gets one spacer.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // The tag is clickable only when onTag is given.
        if (post.label.isNotBlank()) Text("#${post.label}", Modifier.clickable(onTag != null) { onTag?.invoke(post.label) },
            color = Jy.primarySoft, fontSize = Fs.footnote)
        Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.CenterVertically) {
            RowAction(if (post.isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, post.likes.toString(),
                if (post.isLiked) iosRed else Jy.text2) { if (AppState.loggedIn) onLike() else onLogin() }
            // Tapping the comment count calls the same onClick as the whole row.
            if (comment) RowAction(Icons.Outlined.ChatBubbleOutline, post.comments.toString(), Jy.text2, onClick)
            RowAction(Icons.Outlined.Share, "分享", Jy.text2, onShare)
        }
    }
}

/**
 * The tint colours only the icon; the label is always drawn in the secondary text colour.
 */
@Composable
private fun RowAction(icon: ImageVector, text: String, tint: Color, onClick: () -> Unit) =
    Row(Modifier.clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), tint = tint)
        Spacer(Modifier.width(4.dp))
        Text(text, color = Jy.text2, fontSize = Fs.footnote)
    }
