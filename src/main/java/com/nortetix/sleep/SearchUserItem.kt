/*
 * Draws one user row in a lazy list, taking the user from a fixed list by index. The row shows an
 * avatar, nickname, account text, an optional one-line signature and a follow label styled by
 * isAttention. Row taps go to NearUserClick with onUser, and label taps go to FollowClick with the
 * controller, busy map, scope and usersState. The busy map is a snapshot map keyed by user id, so
 * changing an entry recomposes the row and updates whether the label can be clicked.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the data and callbacks shared by all rows. Items is fixed when the object is built, so an
 * index refers to this list, not to what usersState holds later.
 */
class SearchUserItem(
    private val items: List<NearUser>,
    private val onUser: (String) -> Unit,
    private val busy: SnapshotStateMap<String, Boolean>,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val usersState: MutableState<List<NearUser>>,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // An index outside items throws instead of drawing an empty row.
        val user = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = NearUserClick(onUser, user))
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(user.avatar, 44)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text column the width left after the avatar and label, which
            // keeps the label at the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(user.nickname, color = Jy.text, fontSize = Fs.subheadline, fontWeight = FontWeight.Bold)
                Text(user.accountText, color = Jy.faint, fontSize = Fs.caption2)
                // An empty signature drops the line instead of leaving a blank gap.
                if (user.signature.isNotEmpty()) {
                    Text(
                        user.signature,
                        color = Jy.text2,
                        fontSize = Fs.caption,
                        maxLines = 1,
                    )
                }
            }
            // Follow button, disabled while a request for this user is in flight
            val following = user.isAttention == "1"
            // Only the exact string "1" counts as following. A missing busy entry or false leaves
            // the label clickable, and only true disables it.
            Text(
                if (following) "已关注" else "关注",
                color = if (following) Jy.text2 else Color.White,
                fontSize = Fs.caption,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(if (following) Brush.linearGradient(listOf(Jy.cardSoft, Jy.cardSoft)) else Jy.brand)
                    .clickable(
                        enabled = busy[user.id] != true,
                        onClick = FollowClick(nav, busy, user, scope, usersState),
                    )
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
    }
}
