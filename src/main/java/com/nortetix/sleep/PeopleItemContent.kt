/*
 * Draws one row of a user list, chosen by index, as a rounded card with avatar, nickname and
 * optional signature; tapping the row passes its user to onUser. The trailing button depends on
 * kind: "follows" shows an unfollow button wired to FollowAction, "fans" shows a follow-back
 * button wired to FollowToggleAction. users and busy are MutableState objects owned by the caller
 * and handed to those actions, so the row and the list share the same state. Any other kind shows
 * no button.
 */
package com.nortetix.sleep

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** 列表行：头像、昵称与签名；右侧按 kind 显示"取消关注"或"回关"按钮。 */
internal class PeopleItemContent(
    private val items: List<FriendUser>,
    private val onUser: (FriendUser) -> Unit,
    private val kind: String,
    private val scope: CoroutineScope,
    private val users: MutableState<List<FriendUser>>,
    private val busy: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(index: Int) {
        // index must lie within items, otherwise the lookup throws IndexOutOfBoundsException.
        val u = items[index]
        // clip comes before background so the card colour gets rounded corners, and clickable
        // comes before padding so the padded area also reacts to taps.
        Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Jy.card)
            .clickable { onUser(u) }.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(u.avatar, 44)
            // weight(1f) lets the text column take all remaining width, which pushes the button to
            // the right edge; long text is cut to one line.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(u.nickname, color = Jy.text, fontSize = Fs.subheadline, fontWeight = FontWeight.Bold, maxLines = 1)
                // A signature that is empty or only whitespace is skipped, leaving the nickname
                // alone in the column.
                if (u.signature.isNotBlank()) {
                    Text(u.signature, color = Jy.text2, fontSize = Fs.caption, maxLines = 1)
                }
            }
            when (kind) {
                // 关注：右侧"取消关注"。
                "follows" -> {
                    // The button has its own clickable, which takes the tap, so pressing it does
                    // not also fire the row's onUser.
                    Text("取消关注",
                        modifier = Modifier.clip(CircleShape).background(Jy.cardSoft)
                            .clickable(onClick = FollowAction(scope, u, users))
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = Jy.text2, fontSize = Fs.caption)
                }
                // 粉丝：右侧"回关"——互关(is_attention=="1")显示"已回关"，否则"回关"；处理中不可点。
                "fans" -> {
                    // Only the exact string "1" counts as mutual: "1" gives a grey "已回关" with
                    // faint text, while "0" or an empty value gives a primary-coloured "回关" with
                    // white text.
                    val isFriend = u.isAttention == "1"
                    // Reading busy.value during composition makes the row recompose when the busy
                    // set changes, so the button is disabled while this user's id is in that set.
                    Text(if (isFriend) "已回关" else "回关",
                        modifier = Modifier.clip(CircleShape)
                            .background(if (isFriend) Jy.cardSoft else Jy.primary)
                            .clickable(enabled = u.id !in busy.value, onClick = FollowToggleAction(u, scope, busy, users))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = if (isFriend) Jy.faint else Color.White,
                        fontSize = Fs.caption, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
